/* The file manager's actions: new folder, upload, rename, remove, and copy or move as transfer jobs. */
(function (Media) {
  'use strict';
  var fm = Media.files;
  var poll = null;

  function done(text) { return function () { say('fm-msg', text, true); }; }
  function failed(e) { say('fm-msg', e.message); }
  function needOne() {
    var picked = fm.picked();
    if (picked.length !== 1) { say('fm-msg', 'Tick exactly one entry first.'); return null; }
    return picked[0];
  }

  $('fm-mkdir').addEventListener('click', function () {
    var name = prompt('Name of the new folder in ' + fm.path);
    if (!name) return;
    api('api/storage/mkdir', { connector: fm.connector, path: fm.path, name: name })
      .then(function () { return fm.browse(); }).then(done('Made “' + name + '”.')).catch(failed);
  });

  $('fm-upload').addEventListener('change', function () {
    var input = this, data = new FormData();
    // One field per file: the server names each stored file after its own field's file name.
    [].forEach.call(input.files, function (f, i) { data.append('file' + i, f, f.name); });
    say('fm-msg', 'Uploading ' + input.files.length + ' file(s)…', true);
    api('api/storage/upload?connector=' + encodeURIComponent(fm.connector) + '&path=' + encodeURIComponent(fm.path), data)
      .then(function (r) {
        input.value = '';
        var dup = r.entries.filter(function (e) { return e.deduplicated; }).length;
        return fm.browse().then(done('Uploaded ' + r.entries.length + ' file(s)' + (dup ? ', ' + dup + ' already in the library' : '') + '.'));
      }).catch(failed);
  });

  $('fm-rename').addEventListener('click', function () {
    var e = needOne();
    if (!e) return;
    var name = prompt('New name for “' + e.name + '”', e.name);
    if (!name || name === e.name) return;
    api('api/storage/rename', { connector: fm.connector, path: e.path, name: name })
      .then(function () { return fm.browse(); }).then(done('Renamed to “' + name + '”.')).catch(failed);
  });

  /** A dry run first: it counts what goes and who uses it; then the removal, forced once confirmed. */
  $('fm-remove').addEventListener('click', function () {
    var paths = fm.picked().map(function (e) { return e.path; });
    if (!paths.length) { say('fm-msg', 'Tick what to remove first.'); return; }
    var base = { connector: fm.connector, paths: paths };
    api('api/storage/remove', Object.assign({ dryRun: true }, base)).then(function (d) {
      var text = 'Remove ' + paths.length + ' entr' + (paths.length === 1 ? 'y' : 'ies') + ' (' + d.files + ' file(s), ' + bytes(d.bytes) + ')?';
      if (d.usedBy.length) text += '\n\nIn use by: ' + d.usedBy.join(', ') + '.\nThey will lose these files.';
      if (!confirm(text)) return null;
      return Media.forceIfInUse(function (force) {
        return api('api/storage/remove', Object.assign({ force: force || d.usedBy.length > 0 }, base));
      }, 'This');
    }).then(function (r) { if (r) return fm.browse().then(done('Removed ' + r.removed + '.')); }).catch(failed);
  });

  $('fm-transfer').addEventListener('submit', function (ev) {
    ev.preventDefault();
    var f = ev.target, paths = fm.picked().map(function (e) { return e.path; });
    if (!paths.length) { say('fm-msg', 'Tick what to ' + f.op.value + ' first.'); return; }
    api('api/transfers', { op: f.op.value, from: fm.connector, paths: paths, to: f.to.value, target: $('tr-target').value || '/', overwrite: f.overwrite.value })
      .then(function (r) { say('fm-msg', 'Started: ' + r.job.label, true); return loadJobs(); }).catch(failed);
  });

  var ACTIVE = ['queued', 'scanning', 'running'];

  function loadJobs() {
    return api('api/transfers').then(function (r) {
      $('jobs').replaceChildren(r.jobs.length ? h('table', {}, h('tbody', {}, r.jobs.map(job)))
        : h('p', { class: 'muted' }, 'No transfers.'));
      var running = r.jobs.some(function (j) { return ACTIVE.indexOf(j.state) >= 0; });
      clearTimeout(poll);
      if (running) poll = setTimeout(loadJobs, 1500);
      // A finished move changed the folder shown.
      else if (poll !== null && location.hash === '#files') fm.browse();
      if (!running) poll = null;
    }).catch(function (e) { $('jobs').replaceChildren(h('p', { class: 'danger' }, e.message)); });
  }

  function job(j) {
    var pct = j.bytesTotal ? Math.round(100 * j.bytesDone / j.bytesTotal) : (j.filesTotal ? Math.round(100 * j.filesDone / j.filesTotal) : 0);
    var failures = j.results.filter(function (x) { return x.state === 'failed'; });
    return h('tr', {},
      h('td', {}, h('strong', {}, j.op), ' ', j.label, h('div', { class: 'muted' }, date(j.startedAt))),
      h('td', { class: 'job-state ' + j.state }, j.state),
      h('td', { class: 'grow' }, h('progress', { max: 100, value: pct }),
        h('div', { class: 'muted' }, j.filesDone + ' of ' + j.filesTotal + ' files, ' + bytes(j.bytesDone) + ' of ' + bytes(j.bytesTotal)),
        j.currentPath && ACTIVE.indexOf(j.state) >= 0 ? h('div', { class: 'muted' }, j.currentPath) : '',
        j.error ? h('div', { class: 'danger' }, j.error) : '',
        failures.map(function (x) { return h('div', { class: 'danger' }, x.path + ': ' + x.message); })),
      h('td', { class: 'actions' }, ACTIVE.indexOf(j.state) >= 0 ? Media.button('Cancel', function () {
        api('api/transfers/cancel', { id: j.id }).then(loadJobs).catch(failed);
      }) : ''));
  }

  $('jobs-clear').addEventListener('click', function () {
    api('api/transfers/clear', {}).then(function (r) { say('fm-msg', 'Cleared ' + r.removed + ' finished transfer(s).', true); return loadJobs(); }).catch(failed);
  });

  Media.loadJobs = loadJobs;
})(window.Media);
