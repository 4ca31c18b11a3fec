/* The layout designer: edits one layout (canvas, style, variables, widgets) in a form beside a grid
   preview drawn by widgets.js, saves it through /api/layout, publishes and reverts its revisions.
   Inside the app, KioskDesigner.close() leaves it. */
(function () {
  'use strict';
  var bridge = window.KioskDesigner, TYPES = KioskWidgets.TYPES;
  var params = new URLSearchParams(location.search);
  var layout, screens = [], attach = {}, attachChanged = false, selected = -1, dirty = false;

  function json(name) { try { return JSON.parse(params.get(name)); } catch (e) { return null; } }

  function fresh() {
    return { id: '', name: 'Untitled layout', targetWidth: +params.get('w') || 1920, targetHeight: +params.get('h') || 1080,
      fitMode: 'responsive', columns: 12, rows: 8, gap: 0, style: {}, variables: {}, widgets: [], revision: 0, revisions: [], publishedRevision: 0 };
  }

  // ---- Text maps: "property: value" and "name = value" lines ----
  function toLines(map, sep) { return Object.keys(map || {}).map(function (k) { return k + sep + map[k]; }).join('\n'); }
  function fromLines(text, sep) {
    var map = {};
    text.split('\n').forEach(function (line) {
      var i = line.indexOf(sep);
      if (line.trim() && i > 0) map[line.slice(0, i).trim()] = line.slice(i + 1).trim();
      else if (line.trim()) map[line.trim()] = '';
    });
    return map;
  }

  // ---- Preview ----
  function preview() {
    var box = $('preview'), canvas = $('canvas');
    box.style.aspectRatio = layout.targetWidth + ' / ' + layout.targetHeight;
    var drawn = KioskWidgets.draw(canvas, layout, { preview: true });
    KioskWidgets.fit(canvas, Object.assign({}, layout, { fitMode: 'aspect' }), box.clientWidth, box.clientHeight, 1);
    var cells = document.createDocumentFragment(), cols = Math.max(1, layout.columns), rows = Math.max(1, layout.rows);
    for (var i = 0; i < cols * rows && i < 4000; i++) {
      var c = h('div', { class: 'cell' });
      c.style.gridColumn = (i % cols) + 1; c.style.gridRow = Math.floor(i / cols) + 1;
      cells.appendChild(c);
    }
    canvas.insertBefore(cells, canvas.firstChild);
    drawn.forEach(function (d) {
      var index = layout.widgets.indexOf(d.widget);
      if (index === selected) d.el.classList.add('selected');
      d.el.addEventListener('click', function () { select(index); });
    });
    $('preview-note').textContent = layout.targetWidth + ' × ' + layout.targetHeight + ' canvas, ' + cols + ' × ' + rows +
      ' grid. Click a widget to edit it.';
  }

  // ---- Layout form ----
  function edited() { dirty = true; preview(); }

  function fillForm() {
    $('name').value = layout.name;
    ['targetWidth', 'targetHeight', 'fitMode', 'columns', 'rows', 'gap'].forEach(function (k) { $(k).value = layout[k]; });
    $('style').value = toLines(layout.style, ': ');
    $('variables').value = toLines(layout.variables, ' = ');
    drawScreens(); drawWidgets(); drawRevisions(); preview();
  }

  $('name').addEventListener('input', function () { layout.name = $('name').value; dirty = true; });
  document.querySelectorAll('[data-canvas]').forEach(function (el) {
    el.addEventListener('input', function () {
      layout[el.id] = el.id === 'fitMode' ? el.value : Math.max(+el.min || 0, parseInt(el.value, 10) || 0);
      edited();
    });
  });
  $('style').addEventListener('input', function () { layout.style = fromLines($('style').value, ':'); edited(); });
  $('variables').addEventListener('input', function () { layout.variables = fromLines($('variables').value, '='); edited(); });

  function drawScreens() {
    if (!screens.length) { $('screens').textContent = 'No screens listed.'; return; }
    $('screens').className = '';
    $('screens').replaceChildren.apply($('screens'), screens.map(function (s) {
      var id = 'screen-' + (s.key || 'builtin');
      var box = h('input', { type: 'checkbox', id: id, checked: !!attach[s.key], onchange: function () {
        attach[s.key] = box.checked; attachChanged = true; dirty = true;
      } });
      var other = s.attached && s.attached !== layout.id ? ' (now shows another layout)' : '';
      return h('div', { class: 'check' }, box, h('label', { htmlFor: id }, s.label || s.key, h('span', { class: 'muted' }, other)));
    }));
  }

  // ---- Widgets ----
  function drawWidgets() {
    $('widgets').replaceChildren.apply($('widgets'), layout.widgets.length ? layout.widgets.map(function (w, i) {
      return h('tr', { class: i === selected ? 'selected' : '', onclick: function () { select(i); } },
        h('td', null, KioskWidgets.describe(w), w.visible === false ? h('span', { class: 'tag' }, 'hidden') : null),
        h('td', { class: 'muted' }, 'at ' + w.x + ',' + w.y + ' · ' + w.w + ' × ' + w.h));
    }) : [h('tr', null, h('td', { class: 'muted' }, 'No widgets yet: add one.'))]);
    drawInspector();
  }

  function select(i) { selected = i; drawWidgets(); preview(); }

  function widgetChanged() { dirty = true; drawWidgets(); preview(); }

  function numberField(w, key, label, min) {
    return h('div', { class: 'field' }, h('label', null, label), h('input', { type: 'number', min: min, value: w[key], oninput: function (e) {
      w[key] = Math.max(min, parseInt(e.target.value, 10) || 0); dirty = true; preview();
      $('widgets').children[selected].lastChild.textContent = 'at ' + w.x + ',' + w.y + ' · ' + w.w + ' × ' + w.h;
    } }));
  }

  function settingField(w, f) {
    var v = w.settings[f.key], id = 'set-' + f.key;
    var put = function (value) {
      if (value === '' || value == null) delete w.settings[f.key]; else w.settings[f.key] = String(value);
      dirty = true; preview();
    };
    var input;
    if (f.kind === 'bool') {
      input = h('input', { type: 'checkbox', id: id, checked: v === undefined ? !!f.def : v === 'true', onchange: function () { put(input.checked ? 'true' : 'false'); } });
      return h('div', { class: 'field check' }, input, h('label', { htmlFor: id }, f.label));
    }
    if (f.kind === 'select') {
      input = h('select', { id: id, onchange: function () { put(input.value); } }, f.options.map(function (o) {
        return h('option', { value: o, selected: o === (v === undefined ? f.def : v) }, o);
      }));
    } else {
      input = h(f.kind === 'textarea' ? 'textarea' : 'input', { id: id, value: v === undefined ? '' : v, placeholder: String(f.def),
        oninput: function () { put(input.value); } });
      if (f.kind === 'number') input.type = 'number';
      if (f.kind === 'textarea') input.rows = 3;
    }
    var field = h('div', { class: 'field' }, h('label', { htmlFor: id }, f.label), input);
    if (w.type === 'web' && f.key === 'url') {
      var result = h('div');
      field.append(h('div', { class: 'row' }, h('button', { type: 'button', onclick: function () {
        result.replaceChildren(h('span', { class: 'muted' }, 'Checking…'));
        api('/api/frameable?url=' + encodeURIComponent(input.value)).then(function (r) {
          result.replaceChildren(h('div', { class: 'message ' + (r.frameable ? 'ok' : 'error') },
            r.frameable ? 'This address allows being shown in a frame.' : r.reason));
        }).catch(function (e) { result.replaceChildren(h('div', { class: 'message error' }, e.message)); });
      } }, 'Check the address')), result);
    }
    return field;
  }

  function drawInspector() {
    var w = layout.widgets[selected];
    if (!w) { $('inspector').replaceChildren(); return; }
    w.settings = w.settings || {};
    var type = h('select', { onchange: function () { w.type = type.value; widgetChanged(); } }, Object.keys(TYPES).map(function (t) {
      return h('option', { value: t, selected: t === w.type }, TYPES[t].label);
    }));
    var visible = h('input', { type: 'checkbox', id: 'w-visible', checked: w.visible !== false, onchange: function () { w.visible = visible.checked; widgetChanged(); } });
    $('inspector').replaceChildren(h('div', { class: 'inspector' },
      h('div', { class: 'row' }, h('h3', { class: 'grow' }, 'Widget ', h('code', null, w.id)),
        h('button', { class: 'danger', onclick: function () { layout.widgets.splice(selected, 1); selected = -1; widgetChanged(); } },
          h('span', { class: 'icon icon-trash' }), ' Remove')),
      h('div', { class: 'row' }, h('div', { class: 'field' }, h('label', null, 'Type'), type),
        h('div', { class: 'field check' }, visible, h('label', { htmlFor: 'w-visible' }, 'Visible'))),
      h('div', { class: 'row' }, numberField(w, 'x', 'Column', 0), numberField(w, 'y', 'Row', 0),
        numberField(w, 'w', 'Width (cells)', 1), numberField(w, 'h', 'Height (cells)', 1)),
      (TYPES[w.type] ? TYPES[w.type].fields : []).map(function (f) { return settingField(w, f); })));
  }

  $('new-type').replaceChildren.apply($('new-type'), Object.keys(TYPES).map(function (t) { return h('option', { value: t }, TYPES[t].label); }));
  $('add').addEventListener('click', function () {
    layout.widgets.push({ id: 'w-' + Date.now().toString(36), type: $('new-type').value, x: 0, y: 0,
      w: layout.columns, h: layout.rows, visible: true, settings: {} });
    select(layout.widgets.length - 1);
    dirty = true;
  });

  // ---- Revisions ----
  function drawRevisions() {
    var revs = (layout.revisions || []).slice().sort(function (a, b) { return b.revision - a.revision; });
    if (!revs.length) { $('revisions').textContent = 'Not saved yet.'; return; }
    $('revisions').className = '';
    $('revisions').replaceChildren(h('table', null, h('tbody', null, revs.map(function (r) {
      return h('tr', null,
        h('td', null, 'Revision ' + r.revision, r.basedOn ? h('span', { class: 'muted' }, ' from ' + r.basedOn) : null,
          r.revision === layout.revision ? h('span', { class: 'tag' }, 'editing') : null,
          r.revision === layout.publishedRevision ? h('span', { class: 'tag live' }, 'published') : null),
        h('td', { class: 'muted' }, r.savedAt ? new Date(r.savedAt).toLocaleString() : ''),
        h('td', null, h('button', { disabled: r.revision === layout.publishedRevision, onclick: function () {
          api('/api/layout/publish', { id: layout.id, revision: r.revision }).then(function (res) {
            say('msg', 'Revision ' + res.publishedRevision + ' published' + (res.screens.length ? ', now on ' + res.screens.join(', ') : '; no screen shows this layout yet'), true);
            return reload();
          }).catch(function (e) { say('msg', 'Not published: ' + e.message); });
        } }, 'Publish'), ' ', h('button', { disabled: r.revision === layout.revision && !dirty, onclick: function () {
          if (dirty && !confirm('Drop the unsaved changes and edit revision ' + r.revision + '?')) return;
          api('/api/layout/revert', { id: layout.id, revision: r.revision }).then(function (res) {
            say('msg', 'Editing revision ' + res.revision + ' again', true);
            return reload();
          }).catch(function (e) { say('msg', 'Not reverted: ' + e.message); });
        } }, 'Revert to this')));
    }))));
  }

  // ---- Loading and saving ----
  function useScreens(list) {
    screens = list;
    attach = {};
    screens.forEach(function (s) { attach[s.key] = !!layout.id && s.attached === layout.id; });
    // Opened for one display (LayoutDesignerActivity): a new layout goes on it.
    if (!layout.id && params.has('display')) { attach[params.get('display')] = true; attachChanged = true; }
  }

  /** The layout and screens as the server has them now; the url's layout and screens where it can't answer. */
  function reload() {
    var given = json('layout'), id = layout && layout.id || (given && given.id) || params.get('id') || '';
    var listed = json('screens');
    return api('/api/screens').then(function (data) {
      return { layout: (data.layouts || []).filter(function (l) { return l.id && l.id === id; })[0],
        screens: listed ? null : (data.screens || []).map(function (s) { return { key: s.key, label: s.label, attached: s.layoutId }; }) };
    }).catch(function (e) {
      say('msg', 'The panel did not answer: ' + e.message);
      return {};
    }).then(function (got) {
      layout = got.layout || (!layout || !layout.id ? given : null) || layout || fresh();
      ['style', 'variables'].forEach(function (k) { layout[k] = layout[k] || {}; });
      layout.widgets = layout.widgets || [];
      // The url's screen list (the app's displays) stays; saving keeps its attachments up to date.
      var list = got.screens || (screens.length ? screens : listed || []);
      if (!attachChanged) useScreens(list); else screens = list;
      dirty = false;
      if (selected >= layout.widgets.length) selected = -1;
      fillForm();
    });
  }

  $('save').addEventListener('click', function () {
    var body = { layout: {
      id: layout.id, name: layout.name, targetWidth: layout.targetWidth, targetHeight: layout.targetHeight, fitMode: layout.fitMode,
      columns: layout.columns, rows: layout.rows, gap: layout.gap, style: layout.style, variables: layout.variables, widgets: layout.widgets } };
    if (attachChanged) body.attachTo = Object.keys(attach).filter(function (k) { return attach[k]; });
    api('/api/layout', body).then(function (res) {
      layout.id = res.id;
      if (attachChanged) screens.forEach(function (s) { s.attached = attach[s.key] ? res.id : s.attached === res.id ? '' : s.attached; });
      attachChanged = false;
      if (!params.has('id') && !params.has('layout')) { params.set('id', res.id); history.replaceState(null, '', '?' + params); }
      say('msg', (res.created ? 'Saved as revision ' + res.revision : 'Nothing changed since revision ' + res.revision) +
        (res.revision !== res.publishedRevision ? '. Publish it to put it on the screens.' : '.'), true);
      return reload();
    }).catch(function (e) { say('msg', 'Not saved: ' + e.message); });
  });

  $('close').addEventListener('click', function () {
    if (dirty && !confirm('Leave without saving?')) return;
    if (bridge) bridge.close(); else location.href = 'screens.html';
  });
  window.addEventListener('resize', function () { if (layout) preview(); });
  reload();
})();
