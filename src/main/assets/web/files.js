/* The file manager: browse any connector's folders, pick entries. files-ops.js acts on them. */
(function (Media) {
  'use strict';
  var fm = Media.files = { connector: 'local', path: '/', parent: '/', entries: [], caps: {}, selected: {} };

  function connectorOptions() {
    var list = (Media.connectors || []).map(function (c) { return [c.id, c.name + (c.enabled === false ? ' (off)' : '')]; });
    Media.options($('fm-conn'), list, fm.connector);
    Media.options($('tr-to'), list, $('tr-to').value || fm.connector);
  }

  /** List the folder; refresh asks the server past its listing cache. */
  fm.browse = function (refresh) {
    var q = 'connector=' + encodeURIComponent(fm.connector) + '&path=' + encodeURIComponent(fm.path) + (refresh ? '&refresh=1' : '');
    return api('api/storage/browse?' + q).then(function (r) {
      fm.path = r.path || '/';
      fm.parent = r.parent;
      fm.caps = r.capabilities;
      fm.entries = r.entries.sort(function (a, b) { return (b.directory - a.directory) || a.name.localeCompare(b.name); });
      fm.selected = {};
      say('fm-msg', r.stale ? 'This listing is from ' + date(r.cachedAt) + '; the server did not answer.' : '');
      render();
    }).catch(function (e) { fm.entries = []; render(); say('fm-msg', e.message); });
  };

  fm.open = function (connector, path) {
    fm.connector = connector;
    fm.path = path || '/';
  };

  fm.picked = function () { return fm.entries.filter(function (e) { return fm.selected[e.path]; }); };

  function crumbs() {
    var parts = fm.path.split('/').filter(Boolean), at = '';
    return [h('a', { href: '#files', onclick: go('/') }, '/')].concat(parts.map(function (p) {
      at += '/' + p;
      return [h('a', { href: '#files', onclick: go(at) }, p), '/'];
    }));
  }
  function go(path) { return function (ev) { ev.preventDefault(); fm.path = path; fm.browse(); }; }

  function render() {
    $('fm-path').replaceChildren.apply($('fm-path'), crumbs().flat());
    var c = fm.caps || {};
    $('fm-mkdir').disabled = !c.mkdir;
    $('fm-upload-btn').classList.toggle('disabled', !c.write);
    $('fm-upload').disabled = !c.write;
    $('fm-rename').disabled = !c.rename;
    $('fm-remove').disabled = !c['delete'];
    $('fm-caps').textContent = c.write ? (c.maxUploadBytes ? 'Uploads up to ' + bytes(c.maxUploadBytes) + '.' : '') : 'This storage is read-only.';
    var all = h('input', { type: 'checkbox', title: 'Select all', onchange: function () {
      var on = this.checked;
      fm.entries.forEach(function (e) { fm.selected[e.path] = on; });
      render();
    } });
    all.checked = fm.entries.length > 0 && fm.picked().length === fm.entries.length;
    $('fm-table').replaceChildren(
      h('thead', {}, h('tr', {}, h('th', {}, all), ['Name', 'Size', 'Modified', 'Kind', ''].map(function (t) { return h('th', {}, t); }))),
      h('tbody', {}, fm.entries.length ? fm.entries.map(row) : h('tr', {}, h('td', { colSpan: 6, class: 'muted' }, 'This folder is empty.'))));
  }

  function row(e) {
    var box = h('input', { type: 'checkbox', checked: !!fm.selected[e.path], onchange: function () {
      fm.selected[e.path] = this.checked;
      this.closest('tr').classList.toggle('picked', this.checked);
    } });
    return h('tr', { class: fm.selected[e.path] ? 'picked' : '' },
      h('td', {}, box),
      h('td', {}, Media.icon(e.directory ? 'folder' : 'file'), ' ',
        e.directory ? h('a', { href: '#files', onclick: go(e.path) }, e.name) : e.name),
      h('td', {}, e.directory ? '' : bytes(e.sizeBytes)), h('td', {}, date(e.modifiedAt)), h('td', {}, e.directory ? 'folder' : e.kind),
      h('td', { class: 'actions' }, e.directory || !fm.caps.read ? '' : h('a', { class: 'btn', title: 'Download',
        href: 'api/storage/download?connector=' + encodeURIComponent(fm.connector) + '&path=' + encodeURIComponent(e.path) }, Media.icon('download'))));
  }

  $('fm-conn').addEventListener('change', function () { fm.open(this.value, '/'); fm.browse(); });
  $('fm-up').addEventListener('click', function () { fm.path = fm.parent || '/'; fm.browse(); });
  $('fm-refresh').addEventListener('click', function () { fm.browse(true); });

  Media.tabs.files = function () {
    return Media.loadConnectors().then(function () {
      connectorOptions();
      fm.browse();
      if (Media.loadJobs) Media.loadJobs();
    });
  };
})(window.Media);
