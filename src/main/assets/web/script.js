/* The dashboard: /api/status (refreshed), the device's controls and apps, the settings form from
   /api/settings/schema, and the configuration as JSON. */
(function () {
  'use strict';
  var schema = null, tab = 0, edited = {};

  /** dark pins the ink palette, light the paper one, auto follows the browser. */
  function applyTheme(mode) {
    var light = mode === 'light' || (mode === 'auto' && matchMedia('(prefers-color-scheme: light)').matches);
    document.documentElement.dataset.palette = light ? 'paper' : 'ink';
  }

  // ---- Status ----
  function loadStatus() {
    return api('/api/status').then(function (s) {
      $('title').textContent = s.kioskTitle || s.deviceName || 'TorraRa';
      var t = s.traffic || {};
      var rows = [
        ['Name', s.deviceName], ['Title', s.kioskTitle], ['Model', s.model], ['System', s.osVersion],
        ['App version', s.appVersion], ['Screen', s.resolution + ' · ' + s.density + ' dpi · ' + s.orientation],
        ['Uptime', s.uptime], ['Address', s.ipAddress], ['Wi-Fi', s.wifiConnected ? 'connected' : 'not connected'],
        ['Battery', s.batteryLevel >= 0 ? s.batteryLevel + ' %' + (s.isCharging ? ', charging' : '') : '—'], ['Brightness', s.brightness],
        ['Memory', bytes(s.memoryUsedBytes) + ' of ' + bytes(s.memoryTotalBytes)],
        ['Storage', bytes(s.storageUsedBytes) + ' of ' + bytes(s.storageTotalBytes)],
        ['CPU', (s.cpuLoad >= 0 ? s.cpuLoad.toFixed(0) + ' %' : '—') + (s.cpuIsAppOnly ? ' (this app only)' : '') + ' · ' + s.cpuCores + ' cores'],
        ['Temperature', s.temperature > 0 ? s.temperature.toFixed(1) + ' °C' : '—'],
        ['Start page', s.kioskUrl || '—'],
        ['Traffic', t.supported ? '↓ ' + bytes(t.downBytesPerSecond) + '/s · ↑ ' + bytes(t.upBytesPerSecond) + '/s' : 'not reported']
      ];
      (s.links || []).forEach(function (l) {
        rows.push([l.label || l.kind, (l.connected ? 'connected' : 'not connected') + (l.detail ? ' · ' + l.detail : '') +
          ((l.addresses || []).length ? ' · ' + l.addresses.join(', ') : '') + (l.metered ? ' · metered' : '')]);
      });
      $('status').replaceChildren(h('tbody', null, rows.map(function (r) {
        return h('tr', null, h('td', null, r[0]), h('td', null, r[1] == null || r[1] === '' ? '—' : r[1]));
      })));
      if (document.activeElement !== $('brightness') && !$('brightness').dataset.touched) {
        $('brightness').value = s.brightness; $('brightness-value').textContent = s.brightness;
      }
      $('updated').textContent = 'updated ' + new Date().toLocaleTimeString();
    }).catch(function (e) { $('updated').textContent = 'not updated: ' + e.message; });
  }

  // ---- Device controls and apps ----
  document.querySelectorAll('[data-post]').forEach(function (b) {
    b.addEventListener('click', function () {
      api(b.dataset.post, null).then(function () { say('device-msg', b.textContent.trim() + ': done', true); })
        .catch(function (e) { say('device-msg', b.textContent.trim() + ' refused: ' + e.message); });
    });
  });
  $('brightness').addEventListener('input', function () {
    $('brightness').dataset.touched = '1'; $('brightness-value').textContent = $('brightness').value;
  });
  $('brightness-set').addEventListener('click', function () {
    api('/api/brightness', { brightness: parseInt($('brightness').value, 10) })
      .then(function () { delete $('brightness').dataset.touched; say('device-msg', 'Brightness set', true); loadStatus(); })
      .catch(function (e) { say('device-msg', 'Brightness refused: ' + e.message); });
  });

  function loadApps() {
    api('/api/apps').then(function (apps) {
      if (!apps.length) { $('apps').textContent = 'No launchable apps.'; return; }
      $('apps').className = '';
      $('apps').replaceChildren(h('table', null, h('tbody', null, apps.map(function (a) {
        return h('tr', null, h('td', null, a.name, h('div', { class: 'muted' }, a.packageName + (a.isSystemApp ? ' · system' : ''))),
          h('td', null, h('button', { onclick: function () {
            api('/api/apps/launch', { packageName: a.packageName })
              .then(function () { say('device-msg', 'Asked the panel to open ' + a.name, true); })
              .catch(function (e) { say('device-msg', 'Launch failed: ' + e.message); });
          } }, h('span', { class: 'icon icon-play' }), ' Launch')));
      }))));
    }).catch(function (e) { $('apps').textContent = 'Apps not listed: ' + e.message; });
  }

  // ---- Settings ----
  function control(row) {
    var v = edited.hasOwnProperty(row.key) ? edited[row.key] : row.value;
    var set = function (val) { edited[row.key] = val; };
    if (row.kind === 'toggle') {
      return h('input', { type: 'checkbox', checked: !!v, onchange: function (e) { set(e.target.checked); } });
    }
    if (row.kind === 'choice') {
      return h('select', { onchange: function (e) { set(e.target.value); } }, (row.options || []).map(function (o) {
        return h('option', { value: o.value, selected: o.value === v }, o.label);
      }));
    }
    if (row.kind === 'time') {
      return h('input', { type: 'time', value: v || '', title: row.empty || '', oninput: function (e) { set(e.target.value); } });
    }
    if (row.kind === 'input') {
      var input = h('input', { type: row.secret ? 'password' : row.numeric ? 'number' : 'text', value: v == null ? '' : v,
        placeholder: row.secret ? 'unchanged' : (row.placeholder || ''), oninput: function (e) { set(e.target.value); } });
      if (row.limit > 0) input.maxLength = row.limit;
      return input;
    }
    if (row.kind === 'info') return h('span', null, v == null || v === '' ? '—' : String(v));
    return h('span', { class: 'muted' }, 'On the panel itself');
  }

  function drawSettings() {
    $('tabs').replaceChildren.apply($('tabs'), schema.tabs.map(function (t, i) {
      return h('button', { type: 'button', class: i === tab ? 'active' : '', onclick: function () { tab = i; drawSettings(); } }, t.title);
    }));
    var t = schema.tabs[tab] || { sections: [] };
    $('settings').replaceChildren.apply($('settings'), t.sections.map(function (s) {
      return h('fieldset', { class: 'card' }, h('legend', null, s.title), s.description ? h('p', { class: 'muted' }, s.description) : null,
        s.rows.map(function (row) {
          var id = 'set-' + row.key.replace(/\W/g, '_');
          var c = control(row); c.id = id;
          return h('div', { class: 'setting' }, h('label', { htmlFor: id }, row.label), c,
            row.help ? h('div', { class: 'help muted' }, row.help) : null);
        }));
    }));
  }

  function loadSettings() {
    return api('/api/settings/schema').then(function (s) {
      schema = s; edited = {};
      if (tab >= s.tabs.length) tab = 0;
      drawSettings();
    }).catch(function (e) { say('settings-msg', 'Settings not loaded: ' + e.message); });
  }

  $('settings').addEventListener('submit', function (e) { e.preventDefault(); });
  $('settings-apply').addEventListener('click', function () {
    var body = edited;
    if (!Object.keys(body).length) { say('settings-msg', 'Nothing changed'); return; }
    api('/api/settings', body).then(function (r) {
      applyTheme(r.themeMode);
      say('settings-msg', 'Applied ' + Object.keys(body).length + ' change(s)', true);
      loadSettings(); loadConfig(); loadStatus();
    }).catch(function (e) { say('settings-msg', 'Not applied: ' + e.message); });
  });

  // ---- Configuration ----
  function loadConfig() {
    return api('/api/config').then(function (c) { $('config').value = JSON.stringify(c, null, 2); say('config-msg', ''); })
      .catch(function (e) { say('config-msg', 'Configuration not loaded: ' + e.message); });
  }
  $('config-load').addEventListener('click', loadConfig);
  $('config-save').addEventListener('click', function () {
    var config;
    try { config = JSON.parse($('config').value); } catch (e) { say('config-msg', 'Not valid JSON: ' + e.message); return; }
    api('/api/config', config).then(function () {
      say('config-msg', 'Configuration saved', true);
      loadSettings(); loadStatus();
    }).catch(function (e) { say('config-msg', 'Not saved: ' + e.message); });
  });

  $('logout').addEventListener('click', function () {
    api('/api/logout', null).catch(function () {}).then(function () { location.href = '/'; });
  });

  fetch('/api/identity').then(function (r) { return r.json(); }).then(function (id) { applyTheme(id.themeMode); }).catch(function () {});
  loadStatus(); loadApps(); loadSettings(); loadConfig();
  setInterval(loadStatus, 5000);
})();
