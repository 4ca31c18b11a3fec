/* Widget drawing shared by the renderer and the designer's preview: the widget types and
   their settings, the grid a layout's widgets sit on, and how the canvas fits a screen. */
(function (global) {
  'use strict';

  // Each type's settings as the layout stores them (strings): key, label, kind, default.
  // kind is text, textarea, number, bool or select (with options).
  var TYPES = {
    web: {
      label: 'Web page',
      fields: [
        { key: 'url', label: 'Address', kind: 'text', def: '' },
        { key: 'refreshSeconds', label: 'Reload every (seconds, 0 = never)', kind: 'number', def: 0 },
        { key: 'zoom', label: 'Zoom (%)', kind: 'number', def: 100 },
        { key: 'scale', label: 'Scale', kind: 'number', def: 1 },
        { key: 'interactive', label: 'Takes touches', kind: 'bool', def: false },
        { key: 'scrollMode', label: 'Scrolling', kind: 'select', options: ['none', 'auto'], def: 'none' },
        { key: 'scrollSeconds', label: 'One scroll takes (seconds)', kind: 'number', def: 60 },
        { key: 'resetAfterSeconds', label: 'Reset after (seconds, 0 = never)', kind: 'number', def: 0 },
        { key: 'cacheMode', label: 'Cache', kind: 'select', options: ['default', 'prefer-cache', 'cache-only', 'no-cache'], def: 'default' },
        { key: 'clearCacheOnLoad', label: 'Clear the cache on load', kind: 'bool', def: false },
        { key: 'offlineFirst', label: 'Keep the last good page when offline', kind: 'bool', def: false },
        { key: 'userAgent', label: 'User agent', kind: 'text', def: '' },
        { key: 'injectCss', label: 'Extra CSS', kind: 'textarea', def: '' }
      ]
    },
    stream: {
      label: 'Live stream',
      fields: [
        { key: 'url', label: 'Stream address', kind: 'text', def: '' },
        { key: 'protocol', label: 'Protocol', kind: 'select', options: ['hls', 'dash', 'rtsp', 'http'], def: 'hls' },
        { key: 'muted', label: 'Muted', kind: 'bool', def: true },
        { key: 'volume', label: 'Volume (0-100)', kind: 'number', def: 100 },
        { key: 'fit', label: 'Fit', kind: 'select', options: ['contain', 'cover', 'fill'], def: 'contain' },
        { key: 'latency', label: 'Latency', kind: 'select', options: ['stable', 'low'], def: 'stable' },
        { key: 'startPosition', label: 'Start at', kind: 'select', options: ['live', 'beginning'], def: 'live' },
        { key: 'reconnectSeconds', label: 'Reconnect after (seconds)', kind: 'number', def: 10 },
        { key: 'maxReconnects', label: 'Give up after (attempts, 0 = never)', kind: 'number', def: 0 }
      ]
    },
    media: {
      label: 'Media',
      fields: [
        { key: 'playlistId', label: 'Playlist', kind: 'text', def: '' },
        { key: 'sources', label: 'Or sources, one a line (media:, connector:, folder:, http(s)://)', kind: 'textarea', def: '' },
        { key: 'durationSeconds', label: 'Show each image for (seconds)', kind: 'number', def: 10 },
        { key: 'fit', label: 'Fit', kind: 'select', options: ['contain', 'cover', 'fill'], def: 'contain' },
        { key: 'transition', label: 'Transition', kind: 'select', options: ['fade', 'none'], def: 'fade' },
        { key: 'muted', label: 'Muted', kind: 'bool', def: true },
        { key: 'volume', label: 'Volume (0-100)', kind: 'number', def: 100 }
      ]
    }
  };

  /** Replaces {{name}} with the layout's variable of that name. */
  function substitute(text, vars) {
    return String(text).replace(/\{\{\s*([A-Za-z_]\w*)\s*\}\}/g, function (whole, name) {
      return Object.prototype.hasOwnProperty.call(vars, name) ? vars[name] : whole;
    });
  }

  /** A widget's settings with variables filled in, defaults for what is unset, typed by field kind. */
  function settingsOf(widget, vars) {
    var raw = widget.settings || {}, out = {};
    Object.keys(raw).forEach(function (k) { out[k] = substitute(raw[k], vars || {}); });
    var type = TYPES[widget.type];
    (type ? type.fields : []).forEach(function (f) {
      var v = out[f.key];
      if (v === undefined || v === '') out[f.key] = f.def;
      else if (f.kind === 'number') out[f.key] = isNaN(parseFloat(v)) ? f.def : parseFloat(v);
      else if (f.kind === 'bool') out[f.key] = v === 'true' || v === '1' || v === 'on';
    });
    return out;
  }

  /** One line telling what a widget shows, for previews. */
  function describe(widget) {
    var s = widget.settings || {};
    var what = s.url || (s.playlistId && 'playlist ' + s.playlistId) || (s.sources || '').split('\n')[0] || '';
    return (TYPES[widget.type] ? TYPES[widget.type].label : widget.type) + (what ? ' \u00b7 ' + what : '');
  }

  /**
   * Lays a layout's widgets out on its grid inside canvas and returns [{id, widget, el}].
   * Hidden widgets are left out, unless opts.preview (then they are drawn faded), which
   * also labels each widget instead of leaving it empty for its content.
   */
  function draw(canvas, layout, opts) {
    opts = opts || {};
    canvas.textContent = '';
    canvas.removeAttribute('style');
    canvas.classList.add('kiosk-canvas');
    var style = layout.style || {};
    Object.keys(style).forEach(function (k) {
      var prop = k.indexOf('--') === 0 ? k : k.replace(/[A-Z]/g, function (c) { return '-' + c.toLowerCase(); });
      canvas.style.setProperty(prop, style[k]);
    });
    canvas.style.gridTemplateColumns = 'repeat(' + Math.max(1, layout.columns || 12) + ', minmax(0, 1fr))';
    canvas.style.gridTemplateRows = 'repeat(' + Math.max(1, layout.rows || 8) + ', minmax(0, 1fr))';

    return (layout.widgets || []).map(function (widget, i) {
      return { id: widget.id || 'widget-' + i, widget: widget };
    }).filter(function (box) {
      return box.widget.visible !== false || opts.preview;
    }).map(function (box) {
      var w = box.widget, el = document.createElement('div');
      el.className = 'widget widget-' + w.type + (w.visible === false ? ' widget-hidden' : '');
      el.dataset.id = box.id;
      el.style.gridColumn = ((w.x || 0) + 1) + ' / span ' + Math.max(1, w.w || 1);
      el.style.gridRow = ((w.y || 0) + 1) + ' / span ' + Math.max(1, w.h || 1);
      if (opts.preview) {
        el.classList.add('widget-preview');
        var label = document.createElement('span');
        label.className = 'widget-label';
        label.textContent = describe(w);
        el.appendChild(label);
      }
      canvas.appendChild(el);
      box.el = el;
      return box;
    });
  }

  /**
   * Sizes the canvas for a width x height box (CSS pixels): responsive fills it, aspect keeps
   * the target's shape (centred), exact keeps the target's device pixels (dpr per CSS pixel).
   */
  function fit(canvas, layout, width, height, dpr) {
    var tw = layout.targetWidth || 1920, th = layout.targetHeight || 1080, gap = layout.gap || 0;
    var w = width, h = height, colGap = gap * width / tw, rowGap = gap * height / th, left = 0, top = 0;
    if (layout.fitMode === 'aspect') {
      var k = Math.min(width / tw, height / th);
      w = tw * k; h = th * k; colGap = rowGap = gap * k;
      left = (width - w) / 2; top = (height - h) / 2;
    } else if (layout.fitMode === 'exact') {
      var d = dpr || 1;
      w = tw / d; h = th / d; colGap = rowGap = gap / d;
    }
    var s = canvas.style;
    s.width = w + 'px'; s.height = h + 'px';
    s.left = left + 'px'; s.top = top + 'px';
    s.columnGap = colGap + 'px'; s.rowGap = rowGap + 'px';
  }

  global.KioskWidgets = { TYPES: TYPES, settingsOf: settingsOf, describe: describe, draw: draw, fit: fit };
})(window);
