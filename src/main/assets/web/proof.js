/* The proof-of-play page: picks a range and a screen, loads /api/proof, links the exports, compacts. */
(function () {
  'use strict';
  var form = $('range');
  var screens = [{ key: '', label: 'Built-in display' }];

  function today() {
    var d = new Date();
    return d.getFullYear() + '-' + String(d.getMonth() + 1).padStart(2, '0') + '-' + String(d.getDate()).padStart(2, '0');
  }

  function screenName(key) {
    var s = screens.find(function (x) { return x.key === key; });
    return s ? s.label : key || 'Built-in display';
  }

  function range() { return 'from=' + form.from.value + '&to=' + form.to.value; }

  function show() {
    var q = range() + (form.screen.value === '*' ? '' : '&screen=' + encodeURIComponent(form.screen.value));
    $('csv').href = 'api/proof/export?' + range() + '&format=csv';
    $('json').href = 'api/proof/export?' + range() + '&format=json';
    return api('api/proof?' + q).then(function (r) {
      say('msg', '');
      ProofReport.render($('report'), r, screenName);
    }).catch(function (e) { say('msg', e.message); });
  }

  form.from.value = form.to.value = today();
  form.addEventListener('submit', function (ev) {
    ev.preventDefault();
    if (form.from.value > form.to.value) { say('msg', 'The range ends before it starts.'); return; }
    show();
  });

  $('compact').addEventListener('click', function () {
    if (!confirm('Roll old plays up into daily totals and trim the raw log now?')) return;
    api('api/proof/compact', {}).then(function () {
      return show().then(function () { say('msg', 'The log was compacted.', true); });
    }).catch(function (e) { say('msg', e.message); });
  });

  // The screens come from the schedule's list: the built-in panel and every external display.
  api('api/schedule').then(function (d) { screens = d.screens; }).catch(function () {}).then(function () {
    var select = form.screen;
    screens.forEach(function (s) { select.append(h('option', { value: s.key }, s.label)); });
    show();
  });
})();
