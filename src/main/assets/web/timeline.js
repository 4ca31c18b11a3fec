/* The playlists tab: pick a playlist, edit its clips on a timeline (from the library, a web
   address or any connector), save or delete it, and preview what /api/playlist/resolve plays. */
(function (Media) {
  'use strict';
  var lists = [], media = [], pl = null, pick = { connector: '', path: '/' }, player = null;
  var VIDEO = /\.(mp4|m4v|webm|mov|mkv|3gp)(\?|$)/i, AUDIO = /\.(mp3|m4a|aac|ogg|oga|wav|flac|opus)(\?|$)/i;

  function clone(x) { return JSON.parse(JSON.stringify(x)); }
  function blank() { return { id: '', name: 'New playlist', items: [], shuffle: false, loop: true }; }

  function load() {
    return Promise.all([api('api/playlists'), Media.loadConnectors()]).then(function (r) {
      lists = r[0].playlists;
      media = r[0].media.filter(function (m) { return m.kind === 'image' || m.kind === 'video' || m.kind === 'audio'; });
      Media.options($('pl-lib'), media.map(function (m) { return [m.id, (m.folder ? m.folder + '/' : '') + m.name + ' (' + m.kind + ')']; }));
      var conns = Media.connectors.filter(function (c) { return c.type !== 'local' && c.enabled !== false; });
      Media.options($('pl-conn'), [['', '(pick one)']].concat(conns.map(function (c) { return [c.id, c.name]; })), pick.connector);
      var keep = pl && lists.find(function (x) { return x.id === pl.id; });
      open(keep || (pl && !pl.id ? pl : lists[0]) || blank());
    }).catch(function (e) { say('pl-msg', e.message); });
  }

  function listOptions() {
    Media.options($('pl-pick'), lists.map(function (x) { return [x.id, x.name + ' (' + x.items.length + ') · id ' + x.id]; })
      .concat(pl.id ? [] : [['', pl.name + ' (not saved)']]), pl.id);
  }

  function open(p) {
    pl = clone(p);
    listOptions();
    $('pl-name').value = pl.name;
    $('pl-shuffle').checked = pl.shuffle;
    $('pl-loop').checked = pl.loop;
    $('pl-delete').disabled = !pl.id;
    render();
  }

  function seconds(ms) { return Math.round(ms / 100) / 10; }
  function local(ms) { return ms ? new Date(ms - new Date(ms).getTimezoneOffset() * 60000).toISOString().slice(0, 16) : ''; }

  function render() {
    var on = pl.items.filter(function (it) { return it.enabled; });
    var total = on.reduce(function (s, it) { return s + it.durationMs; }, 0);
    $('pl-strip').replaceChildren(h('div', { class: 'bar' }, on.map(function (it) {
      return h('span', { class: 'seg ' + it.kind, style: 'flex-grow:' + Math.max(it.durationMs, 500), title: it.label + ' · ' + seconds(it.durationMs) + ' s' }, it.label || it.source);
    })), h('div', { class: 'muted' }, pl.items.length + ' clips, ' + on.length + ' on, ' + seconds(total) + ' s a round (videos play to their end)'));
    $('pl-items').replaceChildren.apply($('pl-items'), pl.items.length ? pl.items.map(clip) : [h('p', { class: 'muted' }, 'No clips yet: add some below.')]);
  }

  function field(label, input) { return h('label', { class: 'f' }, label, input); }

  /** One clip's editor; every change goes straight into pl.items. */
  function clip(it, i) {
    function set(key, read) { return function () { it[key] = read(this); render(); }; }
    function select(key, values) {
      if (values.indexOf(it[key]) < 0) values = values.concat([it[key]]);
      var s = h('select', { onchange: set(key, function (el) { return el.value; }) }, values.map(function (v) { return h('option', { value: v }, v); }));
      s.value = it[key];
      return s;
    }
    function number(key, scale, min, max) {
      return h('input', { type: 'number', min: min, max: max, step: 'any', value: it[key] / scale,
        onchange: set(key, function (el) { return Math.round((Number(el.value) || 0) * scale); }) });
    }
    function check(key) { return h('input', { type: 'checkbox', checked: it[key], onchange: set(key, function (el) { return el.checked; }) }); }
    function when(key) {
      return h('input', { type: 'datetime-local', value: local(it[key]), onchange: set(key, function (el) { return el.value ? new Date(el.value).getTime() : 0; }) });
    }
    function move(by) {
      return function () { var j = i + by; if (j < 0 || j >= pl.items.length) return; pl.items.splice(j, 0, pl.items.splice(i, 1)[0]); render(); };
    }
    return h('div', { class: 'clip' + (it.enabled ? '' : ' off') },
      h('div', { class: 'clip-head' }, h('strong', {}, (i + 1) + '.'),
        h('input', { class: 'grow', value: it.label, placeholder: 'label', onchange: set('label', function (el) { return el.value; }) }),
        h('code', { title: it.source }, it.source),
        Media.button('▲', move(-1)), Media.button('▼', move(1)),
        Media.button(Media.icon('cross'), function () { pl.items.splice(i, 1); render(); })),
      h('div', { class: 'clip-body' },
        field('Kind', select('kind', ['image', 'video', 'audio'])),
        field('Seconds', number('durationMs', 1000, 0)),
        field('Transition', select('transition', ['fade', 'none'])),
        field('Its ms', number('transitionMs', 1, 0)),
        field('Fit', select('fit', ['contain', 'cover', 'fill'])),
        field('Muted', check('muted')),
        field('Volume', number('volume', 1, 0, 100)),
        field('On', check('enabled')),
        field('From', when('from')),
        field('Until', when('until'))));
  }

  function add(source, kind, label, durationMs) {
    pl.items.push({ id: '', source: source, kind: kind, label: label, durationMs: durationMs || 10000, startMs: 0,
      transition: 'fade', transitionMs: 600, fit: 'contain', muted: true, volume: 100, enabled: true, from: 0, until: 0, settings: {} });
    render();
    say('pl-msg', 'Added “' + label + '”. Save to keep it.', true);
  }

  function guess(name) { return VIDEO.test(name) ? 'video' : AUDIO.test(name) ? 'audio' : 'image'; }

  $('pl-lib-add').addEventListener('click', function () {
    var m = media.find(function (x) { return x.id === $('pl-lib').value; });
    if (m) add('media:' + m.id, m.kind, m.name, m.durationMs);
  });
  $('pl-url-add').addEventListener('click', function () {
    var url = $('pl-url').value.trim();
    if (!/^https?:\/\//.test(url)) { say('pl-msg', 'Give an address starting with http:// or https://.'); return; }
    add(url, guess(url), decodeURIComponent(url.split('?')[0].split('/').pop()) || url);
    $('pl-url').value = '';
  });

  // -- Picking from a connector --
  function browse() {
    if (!pick.connector) { $('pl-browse').replaceChildren(); $('pl-path').textContent = ''; return; }
    $('pl-path').textContent = pick.path;
    api('api/storage/browse?connector=' + encodeURIComponent(pick.connector) + '&path=' + encodeURIComponent(pick.path)).then(function (r) {
      pick.path = r.path || '/';
      pick.parent = r.parent;
      $('pl-path').textContent = pick.path;
      var rows = r.entries.filter(function (e) { return e.directory || /image|video|audio/.test(e.kind); }).map(function (e) {
        return h('li', {}, Media.icon(e.directory ? 'folder' : 'file'), ' ',
          e.directory ? h('a', { href: '#playlists', onclick: function (ev) { ev.preventDefault(); pick.path = e.path; browse(); } }, e.name)
            : [e.name, ' ', Media.button('Add', function () { add(e.uri, e.kind, e.name); })]);
      });
      if (pick.path !== '/') rows.unshift(h('li', {}, h('a', { href: '#playlists', onclick: function (ev) { ev.preventDefault(); pick.path = pick.parent || '/'; browse(); } }, '.. up')));
      $('pl-browse').replaceChildren(h('ul', {}, rows));
    }).catch(function (e) { $('pl-browse').replaceChildren(h('p', { class: 'danger' }, e.message)); });
  }
  $('pl-conn').addEventListener('change', function () { pick = { connector: this.value, path: '/' }; browse(); });
  $('pl-folder-add').addEventListener('click', function () {
    if (!pick.connector) { say('pl-msg', 'Pick a connector first.'); return; }
    var path = pick.path.charAt(0) === '/' ? pick.path : '/' + pick.path;
    var c = Media.connectors.find(function (x) { return x.id === pick.connector; });
    add('folder:' + pick.connector + path, 'image', (c ? c.name : pick.connector) + path);
  });

  // -- The playlist itself --
  $('pl-pick').addEventListener('change', function () {
    var p = lists.find(function (x) { return x.id === $('pl-pick').value; });
    if (p) open(p);
  });
  $('pl-new').addEventListener('click', function () { open(blank()); $('pl-name').focus(); });
  $('pl-name').addEventListener('input', function () { pl.name = this.value; });
  $('pl-shuffle').addEventListener('change', function () { pl.shuffle = this.checked; });
  $('pl-loop').addEventListener('change', function () { pl.loop = this.checked; });

  $('pl-save').addEventListener('click', function () {
    api('api/playlist', pl).then(function (r) {
      var at = lists.findIndex(function (x) { return x.id === r.playlist.id; });
      if (at >= 0) lists[at] = r.playlist; else lists.push(r.playlist);
      open(r.playlist);
      say('pl-msg', 'Saved “' + r.playlist.name + '”.', true);
    }).catch(function (e) { say('pl-msg', e.message); });
  });

  $('pl-delete').addEventListener('click', function () {
    if (!pl.id || !confirm('Delete the playlist “' + pl.name + '”?')) return;
    api('api/playlist/delete', { id: pl.id }).then(function (r) {
      say('pl-msg', r.success ? 'Deleted “' + pl.name + '”.' : 'It was already gone.', r.success);
      pl = null;
      return load();
    }).catch(function (e) { say('pl-msg', e.message); });
  });

  // -- Preview: the clips as the panel resolves them now, played in turn --
  function stop() { if (player) clearTimeout(player.timer); player = null; $('pl-stage').replaceChildren(); }

  function play(list, n) {
    if (!player) return;
    if (n >= list.length) {
      if (!list.length || !player.loop) { $('pl-now').textContent = 'Finished.'; return; }
      n = 0;
    }
    var c = list[n], next = function () { play(list, n + 1); };
    var el = c.kind === 'video' || c.kind === 'audio'
      ? h('video', { src: c.url, autoplay: true, muted: c.muted, volume: Math.min(1, c.volume / 100), onended: next, onerror: next })
      : h('img', { src: c.url, alt: c.label, onerror: next });
    el.style.objectFit = c.fit;
    $('pl-stage').replaceChildren(el);
    $('pl-now').textContent = 'Playing ' + (n + 1) + ' of ' + list.length + ': ' + (c.label || c.source);
    if (el.tagName === 'IMG') player.timer = setTimeout(next, Math.max(c.durationMs, 1000));
  }

  $('pl-preview-btn').addEventListener('click', function () {
    if (!pl.id) { say('pl-msg', 'Save the playlist first: the preview plays what the panel has.'); return; }
    stop();
    api('api/playlist/resolve?id=' + encodeURIComponent(pl.id)).then(function (r) {
      $('pl-preview').classList.remove('hidden');
      $('pl-resolved').replaceChildren(h('thead', {}, h('tr', {}, ['Clip', 'Kind', 'Seconds', 'State', 'Plays from'].map(function (t) { return h('th', {}, t); }))),
        h('tbody', {}, r.items.map(function (c) {
          return h('tr', {}, h('td', {}, c.label || c.source), h('td', {}, c.kind), h('td', {}, seconds(c.durationMs)),
            h('td', {}, c.state), h('td', {}, h('a', { href: c.url, target: '_blank' }, c.url)));
        })));
      var order = r.items.slice();
      if (r.shuffle) order.sort(function () { return Math.random() - 0.5; });
      player = { loop: r.loop };
      if (!order.length) $('pl-now').textContent = 'Nothing plays now: every clip is off or outside its dates.';
      play(order, 0);
      $('pl-preview').scrollIntoView({ behavior: 'smooth' });
    }).catch(function (e) { say('pl-msg', e.message); });
  });
  $('pl-stop').addEventListener('click', function () { stop(); $('pl-now').textContent = 'Stopped.'; });

  Media.tabs.playlists = load;
})(window.Media);
