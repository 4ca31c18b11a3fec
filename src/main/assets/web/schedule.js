/* The schedule page: reads /api/schedule, saves and deletes slots, copies a week, shows /api/schedule/now. */
(function () {
  'use strict';
  var DAYS = ['Mon', 'Tue', 'Wed', 'Thu', 'Fri', 'Sat', 'Sun']; // bit 0 = Monday
  var state = { slots: [], screens: [], layouts: [] };
  var form = document.getElementById('slot');

  function hhmm(minute) {
    var m = ((minute % 1440) + 1440) % 1440;
    return String(Math.floor(m / 60)).padStart(2, '0') + ':' + String(m % 60).padStart(2, '0');
  }
  function minutes(text) { var p = text.split(':'); return Number(p[0]) * 60 + Number(p[1]); }
  function layoutName(id) {
    var l = state.layouts.find(function (x) { return x.id === id; });
    return l ? l.name + (l.published ? '' : ' (not published)') : (id ? id + ' (missing)' : 'none');
  }
  function screenLabel(key) {
    var s = state.screens.find(function (x) { return x.key === key; });
    return s ? s.label : key;
  }

  function options(select, list, value) {
    select.replaceChildren.apply(select, list.map(function (o) { return h('option', { value: o[0] }, o[1]); }));
    if (value !== undefined) select.value = value;
  }

  function load() {
    return api('api/schedule').then(function (data) {
      state = data;
      // Slots of a screen no longer configured are still listed, under their key.
      state.slots.forEach(function (s) {
        if (!state.screens.some(function (x) { return x.key === s.screenKey; })) {
          state.screens.push({ key: s.screenKey, label: s.screenKey + ' (not configured)', defaultLayoutId: '' });
        }
      });
      var screenOpts = state.screens.map(function (s) { return [s.key, s.label]; });
      options($('s-screen'), screenOpts, form.screenKey.value || '');
      options($('c-from'), screenOpts, $('c-from').value || '');
      options($('c-to'), screenOpts, $('c-to').value || (screenOpts[1] || screenOpts[0])[0]);
      options($('s-layout'), state.layouts.map(function (l) { return [l.id, layoutName(l.id)]; }), form.layoutId.value || undefined);
      render();
    }).catch(function (e) { say('msg', e.message); });
  }

  function render() {
    $('screens').replaceChildren.apply($('screens'), state.screens.map(screenCard));
  }

  function screenCard(screen) {
    var slots = state.slots.filter(function (s) { return s.screenKey === screen.key; })
      .sort(function (a, b) { return a.startMinute - b.startMinute; });
    var now = h('p', { class: 'now muted' }, 'Checking what plays now…');
    api('api/schedule/now?screen=' + encodeURIComponent(screen.key)).then(function (n) {
      now.className = 'now';
      now.replaceChildren(h('span', { class: 'icon icon-play' }), ' Now: ',
        h('strong', {}, n.layoutName || (n.layoutId ? n.layoutId : 'nothing')),
        n.scheduled ? ' from the slot “' + (n.slotLabel || n.slotId) + '”' : ' (default layout)',
        ', until ' + (n.untilMinute >= 1440 ? 'midnight' : n.until) + '.');
    }).catch(function (e) { now.textContent = 'Now: ' + e.message; });

    var head = h('tr', {}, h('th', {}, 'Slot'), h('th', {}, 'Layout'),
      DAYS.map(function (d) { return h('th', {}, d); }), h('th', {}, 'Valid'), h('th', {}, 'Priority'), h('th', {}));
    var rows = slots.map(function (s) {
      var time = hhmm(s.startMinute) + '–' + (s.endMinute === 1440 ? '24:00' : hhmm(s.endMinute));
      return h('tr', { class: s.enabled ? '' : 'off' },
        h('td', {}, s.label || h('span', { class: 'muted' }, '(no label)'), s.enabled ? '' : ' (off)'),
        h('td', {}, layoutName(s.layoutId)),
        DAYS.map(function (d, i) {
          var on = (s.daysMask >> i) & 1;
          return h('td', { class: 'day' + (on ? ' on' : '') }, on ? time : '');
        }),
        h('td', {}, s.validFrom || s.validUntil ? (s.validFrom || '…') + ' – ' + (s.validUntil || '…') : 'always'),
        h('td', {}, s.priority),
        h('td', { class: 'actions' },
          h('button', { type: 'button', title: 'Edit', onclick: function () { edit(s); } }, h('span', { class: 'icon icon-edit' }), ' Edit'), ' ',
          h('button', { type: 'button', title: 'Delete', onclick: function () { remove(s); } }, h('span', { class: 'icon icon-trash' }), ' Delete')));
    });
    return h('section', { class: 'card screen-card' },
      h('h2', {}, h('span', { class: 'icon icon-screen' }), ' ', screen.label),
      h('p', { class: 'muted' }, 'Default layout: ' + layoutName(screen.defaultLayoutId)),
      now,
      slots.length ? h('div', { class: 'scroll' }, h('table', { class: 'week' }, h('thead', {}, head), h('tbody', {}, rows)))
        : h('p', { class: 'muted' }, 'No slots: the default layout plays all week.'),
      h('button', { type: 'button', onclick: function () { reset(screen.key); } }, h('span', { class: 'icon icon-plus' }), ' Add a slot'));
  }

  function dayBoxes(mask) {
    $('days').replaceChildren.apply($('days'), DAYS.map(function (d, i) {
      return h('label', {}, h('input', { type: 'checkbox', value: i, checked: !!((mask >> i) & 1) }), d);
    }));
  }

  function fill(s) {
    form.slotId.value = s.id || '';
    form.screenKey.value = s.screenKey || '';
    form.layoutId.value = s.layoutId || (state.layouts[0] ? state.layouts[0].id : '');
    form.label.value = s.label || '';
    form.start.value = hhmm(s.startMinute);
    form.end.value = hhmm(s.endMinute);
    form.priority.value = s.priority || 0;
    form.enabled.checked = s.enabled !== false;
    form.validFrom.value = s.validFrom || '';
    form.validUntil.value = s.validUntil || '';
    dayBoxes(s.daysMask == null ? 127 : s.daysMask);
    $('form-title').textContent = s.id ? 'Edit slot “' + (s.label || s.id) + '”' : 'Add a slot';
    $('editor').classList.toggle('editing', !!s.id);
    say('slot-msg', '');
  }

  function edit(s) { fill(s); $('editor').scrollIntoView({ behavior: 'smooth' }); }

  function reset(screenKey) {
    fill({ screenKey: screenKey || '', startMinute: 480, endMinute: 1020, daysMask: 31, enabled: true });
    if (screenKey !== undefined) $('editor').scrollIntoView({ behavior: 'smooth' });
  }

  function remove(s) {
    if (!confirm('Delete the slot “' + (s.label || s.id) + '” on ' + screenLabel(s.screenKey) + '?')) return;
    api('api/schedule/slot/delete', { id: s.id }).then(function (r) {
      say('msg', r.success ? 'Slot deleted.' : 'That slot was already gone.', r.success);
      if (form.slotId.value === s.id) reset();
      return load();
    }).catch(function (e) { say('msg', e.message); });
  }

  form.addEventListener('submit', function (ev) {
    ev.preventDefault();
    var mask = 0;
    $('days').querySelectorAll('input:checked').forEach(function (b) { mask |= 1 << Number(b.value); });
    var slot = {
      id: form.slotId.value, screenKey: form.screenKey.value, layoutId: form.layoutId.value,
      label: form.label.value.trim(), startMinute: minutes(form.start.value), endMinute: minutes(form.end.value),
      daysMask: mask, validFrom: form.validFrom.value, validUntil: form.validUntil.value,
      priority: parseInt(form.priority.value, 10) || 0, enabled: form.enabled.checked
    };
    api('api/schedule/slot', slot).then(function (r) {
      fill(r.slot);
      say('slot-msg', 'Saved.', true);
      return load();
    }).catch(function (e) { say('slot-msg', e.message); });
  });

  $('new-slot').addEventListener('click', function () { reset(); });

  $('copy').addEventListener('submit', function (ev) {
    ev.preventDefault();
    var c = ev.target;
    var body = { fromScreen: c.fromScreen.value, toScreen: c.toScreen.value, replace: c.replace.checked };
    var what = screenLabel(body.fromScreen) + ' onto ' + screenLabel(body.toScreen);
    if (body.replace && !confirm('Replace every slot of ' + screenLabel(body.toScreen) + ' with ' + screenLabel(body.fromScreen) + '’s week?')) return;
    api('api/schedule/copy', body).then(function (r) {
      say('copy-msg', 'Copied ' + r.copied + ' slot' + (r.copied === 1 ? '' : 's') + ' from ' + what + '.', true);
      return load();
    }).catch(function (e) { say('copy-msg', e.message); });
  });

  reset();
  load();
  // What plays now changes with the clock.
  setInterval(function () { if (!document.hidden) render(); }, 60000);
})();
