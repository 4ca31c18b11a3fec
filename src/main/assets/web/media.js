/* The media page: the tabs and the helpers they share beside ground.js, the library with the cache, and hosted sites.
   connectors.js, files.js, files-ops.js and timeline.js add the other tabs through window.Media. */
(function (global) {
  'use strict';

  /** Runs post(force) and, when the server answers that the thing is in use, asks again and forces. */
  function forceIfInUse(post, what) {
    return post(false).catch(function (e) {
      if (e.status !== 409) throw e;
      var users = (e.data.usedBy || []).join(', ');
      if (!confirm(what + ' is in use by: ' + users + '.\nRemove it anyway?')) return null;
      return post(true);
    });
  }

  function icon(name) { return h('span', { class: 'icon icon-' + name }); }
  function button(text, onclick, cls) { return h('button', { type: 'button', class: cls || '', onclick: onclick }, text); }
  function options(select, list, value) {
    select.replaceChildren.apply(select, list.map(function (o) { return h('option', { value: o[0] }, o[1]); }));
    if (value !== undefined && list.some(function (o) { return o[0] === value; })) select.value = value;
  }

  var Media = global.Media = {
    forceIfInUse: forceIfInUse, icon: icon, button: button, options: options, tabs: {}
  };

  // -- Tabs: one section per #hash; each tab reloads its data when shown. --
  function showTab() {
    var name = location.hash.slice(1) || 'library';
    if (!$('tab-' + name)) name = 'library';
    document.querySelectorAll('.tab').forEach(function (s) { s.classList.toggle('hidden', s.id !== 'tab-' + name); });
    document.querySelectorAll('.tabs a').forEach(function (a) { a.classList.toggle('active', a.getAttribute('href') === '#' + name); });
    if (Media.tabs[name]) Media.tabs[name]();
  }
  Media.show = function (name) { if (location.hash === '#' + name) showTab(); else location.hash = name; };
  window.addEventListener('hashchange', showTab);
  window.addEventListener('DOMContentLoaded', showTab);

  // -- The library --
  var lib = { items: [], folders: [], tags: [], missing: [] };

  function loadLibrary() {
    return Promise.all([api('api/media'), api('api/media/cache')]).then(function (r) {
      lib = r[0];
      var cache = r[1];
      $('lib-summary').textContent = lib.items.length + ' items, ' + bytes(lib.usedBytes) + ' used, ' + bytes(lib.freeBytes) +
        ' free. Cache: ' + bytes(cache.usedBytes) + ' of ' + bytes(cache.budgetBytes) + '.';
      options($('lib-folder'), [['*', 'All folders'], ['', '(top level)']].concat(lib.folders.map(function (f) { return [f, f]; })),
        $('lib-folder').options.length ? $('lib-folder').value : '*');
      options($('lib-tag'), [['', 'Any tag']].concat(lib.tags.map(function (t) { return [t, t]; })), $('lib-tag').value);
      $('folder-list').replaceChildren.apply($('folder-list'), lib.folders.map(function (f) { return h('option', { value: f }); }));
      renderLibrary();
    }).catch(function (e) { say('lib-msg', e.message); });
  }

  function isMissing(item) { return lib.missing.some(function (m) { return m.id === item.id; }); }

  function renderLibrary() {
    var folder = $('lib-folder').value, tag = $('lib-tag').value, find = $('lib-find').value.trim().toLowerCase();
    var shown = lib.items.filter(function (it) {
      var tags = it.tags.split(',').map(function (t) { return t.trim(); });
      return (folder === '*' || it.folder === folder) && (!tag || tags.indexOf(tag) >= 0) &&
        (!find || it.name.toLowerCase().indexOf(find) >= 0);
    });
    $('missing').replaceChildren(lib.missing.length ? h('p', { class: 'message error' }, icon('warning'),
      ' ' + lib.missing.length + ' item' + (lib.missing.length === 1 ? '’s file is' : 's’ files are') + ' missing: ' +
      lib.missing.map(function (m) { return m.name; }).join(', ') + '. Reindex, or delete them.') : '');
    $('lib-table').replaceChildren(
      h('thead', {}, h('tr', {}, ['', 'Name', 'Kind', 'Size', 'Folder', 'Tags', ''].map(function (t) { return h('th', {}, t); }))),
      h('tbody', {}, shown.length ? shown.map(itemRow) : h('tr', {}, h('td', { colSpan: 7, class: 'muted' }, 'Nothing here.'))));
  }

  function itemRow(it) {
    var missing = isMissing(it);
    var info = it.kind + (it.width ? ' ' + it.width + '×' + it.height : '') + (it.durationMs ? ', ' + Math.round(it.durationMs / 1000) + ' s' : '');
    var row = h('tr', { class: missing ? 'missing' : '' },
      h('td', { class: 'thumb' }, it.kind === 'image' && !missing ? h('img', { src: 'media/' + it.id, alt: '', loading: 'lazy' }) : icon('file')),
      h('td', {}, missing ? it.name : h('a', { href: 'media/' + it.id, target: '_blank' }, it.name), missing ? h('div', { class: 'danger' }, 'file missing') : ''),
      h('td', {}, info), h('td', {}, bytes(it.sizeBytes)), h('td', {}, it.folder || '–'), h('td', {}, it.tags || '–'),
      h('td', { class: 'actions' }, button([icon('edit'), ' Edit'], function () { row.replaceWith(editRow(it, row)); }), ' ',
        button([icon('trash'), ' Delete'], function () { deleteItem(it); })));
    return row;
  }

  /** Rename, move (folder) and tag in one inline form. */
  function editRow(it, row) {
    var name = h('input', { value: it.name }), folder = h('input', { value: it.folder, list: 'folder-list', placeholder: '(top level)' }),
      tags = h('input', { value: it.tags, placeholder: 'tags, comma-separated' });
    return h('tr', { class: 'editing' }, h('td', {}), h('td', {}, name), h('td', {}, it.kind), h('td', {}, bytes(it.sizeBytes)),
      h('td', {}, folder), h('td', {}, tags),
      h('td', { class: 'actions' }, button('Save', function () {
        api('api/media/update', { id: it.id, name: name.value.trim(), folder: folder.value.trim(), tags: tags.value.trim() })
          .then(function () { say('lib-msg', 'Saved “' + name.value.trim() + '”.', true); return loadLibrary(); })
          .catch(function (e) { say('lib-msg', e.message); });
      }, 'primary'), ' ', button('Cancel', function () { renderLibrary(); })));
  }

  function deleteItem(it) {
    if (!confirm('Delete “' + it.name + '” from the library?')) return;
    forceIfInUse(function (force) { return api('api/media/delete', { id: it.id, force: force }); }, '“' + it.name + '”')
      .then(function (r) { if (r) { say('lib-msg', 'Deleted “' + it.name + '”.', true); return loadLibrary(); } })
      .catch(function (e) { say('lib-msg', e.message); });
  }

  ['lib-folder', 'lib-tag', 'lib-find'].forEach(function (id) { $(id).addEventListener('input', renderLibrary); });

  $('upload').addEventListener('submit', function (ev) {
    ev.preventDefault();
    var form = ev.target, data = new FormData();
    data.append('folder', form.folder.value.trim());
    data.append('tags', form.tags.value.trim());
    // One field per file: the server names each stored file after its own field's file name.
    [].forEach.call(form.files.files, function (f, i) { data.append('file' + i, f, f.name); });
    say('lib-msg', 'Uploading…', true);
    api('api/media/upload', data).then(function (r) {
      say('lib-msg', 'Uploaded ' + r.items.map(function (i) { return i.name; }).join(', ') + '.', true);
      form.files.value = '';
      return loadLibrary();
    }).catch(function (e) { say('lib-msg', e.message); });
  });

  $('reindex').addEventListener('click', function () {
    api('api/media/reindex', {}).then(function (r) { say('lib-msg', 'Reindexed: ' + r.count + ' files found.', true); return loadLibrary(); })
      .catch(function (e) { say('lib-msg', e.message); });
  });

  $('cache-clear').addEventListener('click', function () {
    if (!confirm('Remove every cached copy of remote media? They are fetched again when played.')) return;
    api('api/media/cache/clear', {}).then(function (r) { say('lib-msg', 'Cache cleared: ' + r.removed + ' removed.', true); return loadLibrary(); })
      .catch(function (e) { say('lib-msg', e.message); });
  });

  Media.tabs.library = loadLibrary;

  // -- Hosted sites --
  function loadSites() {
    return api('api/sites').then(function (r) {
      options($('su-id'), [['', 'a new site']].concat(r.sites.map(function (s) { return [s.id, 'replace “' + s.name + '”']; })), $('su-id').value);
      $('sites').replaceChildren(
        h('thead', {}, h('tr', {}, ['Name', 'Entry', 'Kind', 'Files', 'Updated', 'Source', ''].map(function (t) { return h('th', {}, t); }))),
        h('tbody', {}, r.sites.length ? r.sites.map(siteRow) : h('tr', {}, h('td', { colSpan: 7, class: 'muted' }, 'No sites yet.'))));
    }).catch(function (e) { say('site-msg', e.message); });
  }

  function siteRow(s) {
    var row = h('tr', {},
      h('td', {}, s.servable ? h('a', { href: s.url, target: '_blank' }, s.name) : s.name, h('div', { class: 'muted' }, s.url)),
      h('td', {}, s.entry || '–', s.spaFallback ? h('div', { class: 'muted' }, 'single-page app') : ''),
      h('td', {}, s.kind, s.note ? h('div', { class: 'muted' }, s.note) : ''),
      h('td', {}, s.fileCount + ' files', h('div', { class: 'muted' }, bytes(s.sizeBytes))), h('td', {}, date(s.updatedAt)),
      h('td', {}, s.sourceUrl ? [h('code', {}, s.sourceUrl), h('div', { class: 'muted' }, s.updateHours ? 'every ' + s.updateHours + ' h' : 'by hand')] : 'upload'),
      h('td', { class: 'actions' },
        s.servable ? h('a', { class: 'btn', href: s.url, target: '_blank' }, icon('link'), ' Open') : '', ' ',
        button([icon('edit'), ' Edit'], function () { row.replaceWith(siteEditor(s)); }), ' ',
        s.sourceUrl ? button([icon('refresh'), ' Fetch again'], function () { deploy({ id: s.id }, s.name); }) : '', ' ',
        button([icon('trash'), ' Delete'], function () {
          if (!confirm('Delete the site “' + s.name + '” and its files?')) return;
          api('api/sites/delete', { id: s.id }).then(function () { say('site-msg', 'Deleted “' + s.name + '”.', true); return loadSites(); })
            .catch(function (e) { say('site-msg', e.message); });
        })));
    return row;
  }

  function siteEditor(s) {
    var f = {
      name: h('input', { value: s.name }), entry: h('input', { value: s.entry }),
      sourceUrl: h('input', { value: s.sourceUrl, placeholder: 'ZIP address (blank: none)' }),
      updateHours: h('input', { type: 'number', min: 0, value: s.updateHours }),
      spaFallback: h('input', { type: 'checkbox', checked: s.spaFallback })
    };
    return h('tr', { class: 'editing' }, h('td', { colSpan: 7 }, h('div', { class: 'row' },
      h('div', { class: 'field' }, h('label', {}, 'Name'), f.name),
      h('div', { class: 'field' }, h('label', {}, 'Entry page'), f.entry),
      h('div', { class: 'field grow' }, h('label', {}, 'Source'), f.sourceUrl),
      h('div', { class: 'field' }, h('label', {}, 'Fetch again every (hours)'), f.updateHours),
      h('div', { class: 'field' }, h('label', {}, f.spaFallback, ' Single-page app (unknown paths get the entry page)')),
      h('div', { class: 'field' }, button('Save', function () {
        api('api/sites/update', { id: s.id, name: f.name.value.trim(), entry: f.entry.value.trim(), sourceUrl: f.sourceUrl.value.trim(),
          updateHours: Number(f.updateHours.value) || 0, spaFallback: f.spaFallback.checked })
          .then(function () { say('site-msg', 'Saved “' + f.name.value.trim() + '”.', true); return loadSites(); })
          .catch(function (e) { say('site-msg', e.message); });
      }, 'primary'), ' ', button('Cancel', loadSites)))));
  }

  function deploy(body, name) {
    say('site-msg', 'Fetching ' + (body.sourceUrl || name) + '…', true);
    return api('api/sites/deploy', body).then(function (r) {
      say('site-msg', 'Deployed “' + r.site.name + '”' + (r.site.note ? ': ' + r.site.note : '.'), true);
      return loadSites();
    }).catch(function (e) { say('site-msg', e.message); });
  }

  $('site-upload').addEventListener('submit', function (ev) {
    ev.preventDefault();
    var form = ev.target, data = new FormData();
    data.append('id', $('su-id').value);
    data.append('name', $('su-name').value.trim());
    data.append('archive', form.archive.files[0], form.archive.files[0].name);
    say('site-msg', 'Uploading…', true);
    api('api/sites/upload', data).then(function (r) {
      say('site-msg', 'Installed “' + r.site.name + '”' + (r.site.note ? ': ' + r.site.note : '.'), true);
      form.reset();
      return loadSites();
    }).catch(function (e) { say('site-msg', e.message); });
  });

  $('site-deploy').addEventListener('submit', function (ev) {
    ev.preventDefault();
    var form = ev.target;
    deploy({ sourceUrl: form.sourceUrl.value.trim(), name: $('sd-name').value.trim(), updateHours: Number(form.updateHours.value) || 0,
      spaFallback: form.spaFallback.checked }).then(function () { form.reset(); });
  });

  Media.tabs.sites = loadSites;
})(window);
