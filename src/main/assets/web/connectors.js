/* The storage tab: connectors with their capabilities; add, edit, test and delete, each type
   with the fields its provider reads. */
(function (Media) {
  'use strict';

  var FIELDS = {
    url: { label: 'Address' },
    port: { label: 'Port (0: the default)', type: 'number' },
    username: { label: 'User name' },
    password: { label: 'Password', type: 'password' },
    privateKey: { label: 'Private key (PEM; blank keeps the stored one)', textarea: true },
    hostKey: { label: 'Host key fingerprint (blank: pinned on first connect)' },
    region: { label: 'Region (blank: us-east-1)' },
    bucket: { label: 'Bucket' },
    pathStyle: { label: 'Path-style addresses (most self-hosted S3 servers)', type: 'checkbox' },
    basePath: { label: 'Folder on the server (blank: /)' }
  };
  var TYPES = {
    webdav: { label: 'WebDAV', fields: ['url', 'username', 'password', 'basePath'], url: 'https://server/dav/' },
    nextcloud: { label: 'Nextcloud', fields: ['url', 'username', 'password', 'basePath'], url: 'https://cloud.example.com' },
    ftp: { label: 'FTP', fields: ['url', 'port', 'username', 'password', 'basePath'], url: 'ftp.example.com', username: 'User name (blank: anonymous)' },
    sftp: { label: 'SFTP', fields: ['url', 'port', 'username', 'password', 'privateKey', 'hostKey', 'basePath'], url: 'host.example.com' },
    s3: { label: 'S3', fields: ['url', 'region', 'bucket', 'username', 'password', 'pathStyle', 'basePath'], url: 'Endpoint (blank: Amazon S3)',
      username: 'Access key', password: 'Secret key' },
    http: { label: 'Web folder (HTTP index)', fields: ['url', 'basePath'], url: 'https://example.com/media/' }
  };
  var CAPS = ['list', 'read', 'write', 'delete', 'mkdir', 'rename', 'move', 'copy'];
  var form = $('conn-form'), editing = null, inputs = {};

  function caps(c) {
    return h('div', { class: 'caps' }, CAPS.map(function (k) { return h('span', { class: c[k] ? '' : 'no' }, k); }),
      c.maxUploadBytes ? h('span', {}, 'up to ' + bytes(c.maxUploadBytes)) : '');
  }

  function load() {
    return api('api/storage').then(function (r) {
      Media.connectors = [r.local].concat(r.connectors);
      $('conn-list').replaceChildren(
        h('thead', {}, h('tr', {}, ['Name', 'Type', 'Address', 'Can', ''].map(function (t) { return h('th', {}, t); }))),
        h('tbody', {}, Media.connectors.map(row)));
    }).catch(function (e) { say('conn-msg', e.message); });
  }

  function row(c) {
    var local = c.type === 'local';
    return h('tr', {},
      h('td', {}, c.name, c.enabled === false ? h('div', { class: 'danger' }, 'turned off') : ''),
      h('td', {}, (TYPES[c.type] || { label: c.type }).label),
      h('td', {}, local ? 'the media library' : h('code', {}, c.url + (c.basePath && c.basePath !== '/' ? ' ' + c.basePath : ''))),
      h('td', {}, caps(c.capabilities)),
      h('td', { class: 'actions' },
        Media.button([Media.icon('folder'), ' Browse'], function () { Media.files.open(c.id, '/'); Media.show('files'); }), ' ',
        local ? '' : [Media.button([Media.icon('edit'), ' Edit'], function () { edit(c); }), ' ',
          Media.button('Test', function () { test(c, 'conn-msg'); }), ' ',
          Media.button([Media.icon('trash'), ' Delete'], function () { remove(c); })]));
  }

  /** The type's fields, with its own labels and address hint; values kept from [c]. */
  function fields(type, c) {
    var t = TYPES[type] || TYPES.webdav;
    inputs = {};
    $('cf-fields').replaceChildren(h('div', { class: 'row' }, t.fields.map(function (k) {
      var f = FIELDS[k], label = t[k] && k !== 'url' ? t[k] : f.label, input;
      if (f.textarea) input = h('textarea', { value: '' });
      else input = h('input', { type: f.type || 'text' });
      if (f.type === 'checkbox') input.checked = !!c[k];
      else if (k === 'password' || k === 'privateKey') input.placeholder = c[k === 'password' ? 'hasPassword' : 'hasPrivateKey'] ? '(set; blank keeps it)' : '';
      else input.value = c[k] == null ? '' : c[k];
      if (k === 'url') input.placeholder = t.url;
      inputs[k] = input;
      return f.type === 'checkbox' ? h('div', { class: 'field' }, h('label', {}, input, ' ' + label))
        : h('div', { class: 'field' + (f.textarea || k === 'url' ? ' grow' : '') }, h('label', {}, label), input);
    })));
  }

  function edit(c) {
    editing = c;
    $('conn-editor').classList.remove('hidden');
    $('conn-title').textContent = c.id ? 'Edit “' + c.name + '”' : 'Add a connector';
    $('cf-name').value = c.name || '';
    Media.options($('cf-type'), Object.keys(TYPES).map(function (k) { return [k, TYPES[k].label]; }), c.type || 'webdav');
    $('cf-poll').value = c.pollMinutes == null ? 15 : c.pollMinutes;
    form.enabled.checked = c.enabled !== false;
    fields($('cf-type').value, c);
    say('cf-msg', '');
    $('conn-editor').scrollIntoView({ behavior: 'smooth' });
  }

  /** What the form holds, in saveConnector's and testConnector's names. */
  function body() {
    var b = { id: editing.id || '', name: $('cf-name').value.trim(), type: $('cf-type').value,
      pollMinutes: Number($('cf-poll').value) || 0, enabled: form.enabled.checked };
    Object.keys(inputs).forEach(function (k) {
      var i = inputs[k];
      b[k] = i.type === 'checkbox' ? i.checked : i.type === 'number' ? Number(i.value) || 0 : i.value.trim();
    });
    return b;
  }

  function test(c, where) {
    say(where, 'Testing…', true);
    return api('api/storage/test', c).then(function (r) { say(where, (r.success ? 'Works: ' : 'Failed: ') + r.message, r.success); })
      .catch(function (e) { say(where, e.message); });
  }

  function remove(c) {
    if (!confirm('Delete the connector “' + c.name + '”? Files on the server stay where they are.')) return;
    api('api/storage/delete', { id: c.id }).then(function (r) {
      say('conn-msg', r.success ? 'Deleted “' + c.name + '”.' : 'It was already gone.', r.success);
      if (editing && editing.id === c.id) $('conn-editor').classList.add('hidden');
      return load();
    }).catch(function (e) { say('conn-msg', e.message); });
  }

  $('cf-type').addEventListener('change', function () { fields(this.value, body()); });
  $('cf-test').addEventListener('click', function () { test(body(), 'cf-msg'); });
  $('cf-cancel').addEventListener('click', function () { $('conn-editor').classList.add('hidden'); });
  $('conn-new').addEventListener('click', function () { edit({ type: 'webdav', enabled: true, pollMinutes: 15, basePath: '/' }); });
  form.addEventListener('submit', function (ev) {
    ev.preventDefault();
    var b = body();
    api('api/storage/save', b).then(function (r) {
      editing = { id: r.id };
      say('cf-msg', 'Saved “' + b.name + '”.', true);
      return load().then(function () {
        var saved = Media.connectors.find(function (c) { return c.id === r.id; });
        if (saved) { editing = saved; fields(b.type, saved); }
      });
    }).catch(function (e) { say('cf-msg', e.message); });
  });

  Media.tabs.storage = load;
  Media.loadConnectors = load;
})(window.Media);
