/* Draws a /api/proof report: settings, totals, sessions and the hash chain. */
(function (global) {
  'use strict';

  function span(ms) {
    var s = Math.round((Number(ms) || 0) / 1000);
    var hours = Math.floor(s / 3600), min = Math.floor(s % 3600 / 60);
    return (hours ? hours + ' h ' : '') + (hours || min ? min + ' min ' : '') + (s % 60) + ' s';
  }
  function num(v) { return v == null ? '–' : String(v); }

  function table(headers, rows) {
    return h('div', { class: 'scroll' }, h('table', {},
      h('thead', {}, h('tr', {}, headers.map(function (t) { return h('th', { class: /^[#Σ]/.test(t) ? 'num' : '' }, t.replace(/^[#Σ] ?/, '')); }))),
      h('tbody', {}, rows)));
  }

  function td(v, cls) { return h('td', { class: cls || '' }, v); }

  function render(target, r, screenName) {
    var settings = r.settings || {};
    var plays = 0, played = 0, failures = 0;
    (r.totals || []).forEach(function (t) { plays += t.plays || 0; played += t.total_ms || 0; failures += t.failures || 0; });

    var summary = h('section', { class: 'card' },
      h('h2', {}, 'Report ', r.from === r.to ? 'for ' + r.from : r.from + ' to ' + r.to),
      h('p', { class: settings.enabled && settings.recordItems ? 'muted' : 'message error' },
        !settings.enabled ? 'Proof of play is turned off: nothing new is recorded.'
          : !settings.recordItems ? 'Sessions are recorded, but single plays are not.'
          : 'Recording. Raw plays are kept ' + settings.keepEventsDays + ' days, daily totals ' + settings.keepSummaryDays + ' days.'),
      h('div', { class: 'stats' },
        h('div', {}, h('strong', {}, (r.sessions || []).length), 'layout sessions'),
        h('div', {}, h('strong', {}, plays), 'plays'),
        h('div', {}, h('strong', {}, span(played)), 'played'),
        h('div', {}, h('strong', {}, failures), 'failed')),
      r.recordedWhileOff > 0
        ? h('p', { class: 'message error' }, h('span', { class: 'icon icon-warning' }),
          ' ' + r.recordedWhileOff + ' play' + (r.recordedWhileOff === 1 ? ' was' : 's were') + ' recorded while the screen was off (this report\'s screens and range).')
        : h('p', { class: 'muted' }, 'No plays were recorded while the screen was off.'));

    var totals = h('section', { class: 'card' }, h('h2', {}, 'Totals per item'),
      (r.totals || []).length ? table(['Item', 'Source', 'Screen', '# Plays', 'Σ Time', '# Failed', '# While off', '# Clock unsynced'],
        r.totals.map(function (t) {
          return h('tr', {}, td(t.label || '–'), td(h('code', {}, t.source)), td(screenName(t.screen_key)),
            td(num(t.plays), 'num'), td(span(t.total_ms), 'num'), td(num(t.failures), 'num'),
            td(num(t.while_off), 'num'), td(num(t.unsynced), 'num'));
        })) : h('p', { class: 'muted' }, 'No plays in this range.'));

    var sessions = h('section', { class: 'card' }, h('h2', {}, 'Layout sessions'),
      (r.sessions || []).length ? table(['Started', 'Ended', 'Screen', 'Layout', 'Slot', 'Ended because', 'Display power'],
        r.sessions.map(function (s) {
          return h('tr', {}, td(date(s.started_at)), td(s.ended_at ? date(s.ended_at) : 'still showing'),
            td(screenName(s.screen_key)), td((s.layout_name || s.layout_id || '–') + (s.layout_rev ? ' (rev ' + s.layout_rev + ')' : '')),
            td(s.slot_label || (s.slot_id ? s.slot_id : 'default')), td(s.end_reason || '–'),
            td(s.screen_on === 0 ? 'off' : 'on'));
        })) : h('p', { class: 'muted' }, 'No sessions in this range.'));

    var chain = h('section', { class: 'card chain' }, h('h2', {}, 'Hash chain'),
      h('p', {}, 'Head: ', h('code', {}, r.chainHead || '(empty log)')),
      h('p', { class: 'muted' }, r.chainRecipe || ''));

    target.replaceChildren(summary, totals, sessions, chain);
  }

  global.ProofReport = { render: render };
})(window);
