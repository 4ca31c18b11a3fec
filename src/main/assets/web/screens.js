/* Screens and layouts: /api/screens lists both; assign, live thumbnails (/api/screen.jpg), and each
   layout's revisions with publish, revert and delete. Inside the app, KioskDesigner opens the designer. */
(function () {
  'use strict';
  var bridge = window.KioskDesigner, layouts = [];

  function openDesigner(id) {
    if (bridge) bridge.openLayout(id);
    else location.href = 'designer.html' + (id ? '?id=' + encodeURIComponent(id) : '');
  }

  // ---- Screens ----
  function thumbnail(box) {
    var key = box.dataset.key;
    fetch('/api/screen.jpg?w=480&screen=' + encodeURIComponent(key) + '&t=' + Date.now()).then(function (r) {
      if (r.ok) return r.blob().then(function (blob) {
        var old = box.querySelector('img');
        if (old) URL.revokeObjectURL(old.src);
        box.replaceChildren(h('img', { src: URL.createObjectURL(blob), alt: 'What the screen shows' }));
      });
      return r.json().catch(function () { return {}; }).then(function (e) {
        box.replaceChildren(h('span', { class: 'muted' }, (e.renderable === false ? 'No layout on this screen. ' : '') +
          (e.error || 'No picture (HTTP ' + r.status + ')')));
      });
    }).catch(function (e) { box.replaceChildren(h('span', { class: 'muted' }, 'No picture: ' + e.message)); });
  }

  function screenCard(s) {
    var size = s.width ? s.width + ' × ' + s.height + ' px' + (s.cssWidth && s.cssWidth !== s.width ? ' (' + s.cssWidth + ' × ' + s.cssHeight + ' CSS px)' : '') : 'size unknown';
    var select = h('select', { onchange: function () {
      api('/api/screens/assign', { screenKey: s.key, layoutId: select.value })
        .then(function () { say('msg', (select.value ? 'Assigned to ' : 'Cleared ') + s.label, true); load(); })
        .catch(function (e) { say('msg', 'Not assigned: ' + e.message); load(); });
    } }, h('option', { value: '' }, '— no layout —'), layouts.map(function (l) {
      return h('option', { value: l.id, selected: l.id === s.layoutId }, l.name + (l.publishedRevision ? '' : ' (not published)'));
    }));
    var thumb = h('div', { class: 'thumb' }, h('span', { class: 'muted' }, 'Loading…'));
    thumb.dataset.key = s.key;
    thumbnail(thumb);
    return h('section', { class: 'card' },
      h('h3', null, h('span', { class: 'icon icon-screen' }), ' ', s.label,
        h('span', { class: 'tag' + (s.connected ? ' live' : '') }, s.connected ? 'connected' : 'not connected')),
      h('div', { class: 'muted' }, size + (s.key ? ' · ' + s.key : '')),
      thumb,
      h('div', { class: 'field' }, h('label', null, 'Layout'), select));
  }

  // ---- Layouts ----
  function act(url, body, done) {
    return function () {
      api(url, body).then(function (r) { say('msg', done(r), true); load(); }).catch(function (e) { say('msg', e.message); });
    };
  }

  function layoutCard(l, screens) {
    var on = screens.filter(function (s) { return s.layoutId === l.id; }).map(function (s) { return s.label; });
    var revs = (l.revisions || []).slice().sort(function (a, b) { return b.revision - a.revision; });
    return h('section', { class: 'card' },
      h('div', { class: 'row heading' },
        h('h3', null, l.name || l.id, l.publishedRevision ? h('span', { class: 'tag live' }, 'live: revision ' + l.publishedRevision)
          : h('span', { class: 'tag draft' }, 'not published')),
        h('span', { class: 'spacer' }),
        h('button', { onclick: function () { openDesigner(l.id); } }, h('span', { class: 'icon icon-edit' }), ' Open in designer'),
        h('button', { class: 'danger', onclick: function () {
          if (confirm('Delete the layout "' + (l.name || l.id) + '"? Screens showing it are cleared.')) {
            act('/api/layout/delete', { id: l.id }, function () { return 'Deleted ' + (l.name || l.id); })();
          }
        } }, h('span', { class: 'icon icon-trash' }), ' Delete')),
      h('p', { class: 'muted' }, 'Editing revision ' + (l.revision || '—') + ', saved ' + date(l.savedAt) + ' · ' +
        l.targetWidth + ' × ' + l.targetHeight + ', ' + l.columns + ' × ' + l.rows + ' grid · ' + (l.widgets || []).length + ' widget(s) · ' +
        (on.length ? 'on ' + on.join(', ') : 'on no screen') + ' · id ' + l.id),
      revs.length ? h('table', null,
        h('thead', null, h('tr', null, ['Revision', 'Saved', 'Widgets', ''].map(function (t) { return h('th', null, t); }))),
        h('tbody', null, revs.map(function (r) {
          var visible = (r.widgets || []).filter(function (w) { return w.visible !== false; }).length;
          return h('tr', null,
            h('td', null, r.revision, r.basedOn ? h('span', { class: 'muted' }, ' from ' + r.basedOn) : null,
              r.revision === l.revision ? h('span', { class: 'tag draft' }, 'current') : null,
              r.revision === l.publishedRevision ? h('span', { class: 'tag live' }, 'published') : null),
            h('td', null, date(r.savedAt)),
            h('td', null, (r.widgets || []).length + (visible !== (r.widgets || []).length ? ' (' + visible + ' shown)' : '')),
            h('td', { class: 'actions' },
              h('button', { disabled: r.revision === l.publishedRevision, onclick: act('/api/layout/publish', { id: l.id, revision: r.revision }, function (res) {
                return 'Revision ' + res.publishedRevision + ' of ' + l.name + ' published' +
                  (res.screens && res.screens.length ? ', now on ' + res.screens.join(', ') : '; no screen shows this layout yet');
              }) }, 'Publish'),
              ' ',
              h('button', { disabled: r.revision === l.revision, onclick: act('/api/layout/revert', { id: l.id, revision: r.revision }, function (res) {
                return l.name + ': revision ' + res.revision + ' is the draft again';
              }) }, 'Revert to this')));
        }))) : h('p', { class: 'muted' }, 'No saved revision.'));
  }

  function load() {
    return api('/api/screens').then(function (data) {
      layouts = data.layouts || [];
      $('screens').replaceChildren.apply($('screens'), (data.screens || []).map(screenCard));
      $('layouts').replaceChildren.apply($('layouts'), layouts.length ? layouts.map(function (l) { return layoutCard(l, data.screens || []); })
        : [h('p', { class: 'muted' }, 'No layouts yet. Start one with New layout.')]);
    }).catch(function (e) { say('msg', 'Screens not loaded: ' + e.message); });
  }

  $('new').addEventListener('click', function () { openDesigner(''); });
  if (bridge) {
    $('close').classList.remove('hidden');
    $('close').addEventListener('click', function () { bridge.close(); });
  }
  // Back from the designer (a page or an activity on top of this one): show what changed.
  window.addEventListener('pageshow', function (e) { if (e.persisted) load(); });
  document.addEventListener('visibilitychange', function () { if (!document.hidden) load(); });
  setInterval(function () { document.querySelectorAll('.thumb').forEach(thumbnail); }, 10000);
  load();
})();
