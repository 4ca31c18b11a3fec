/* The helpers every admin page shares; each page loads this first. */
'use strict';

function $(id) { return document.getElementById(id); }

/** h('td', {class: 'x', onclick: fn}, child, [children], 'text') */
function h(tag, props) {
  var el = document.createElement(tag);
  for (var k in props || {}) {
    if (k.indexOf('on') === 0) el.addEventListener(k.slice(2), props[k]);
    else if (k === 'class') el.className = props[k];
    else if (k === 'list' || k.indexOf('data-') === 0) el.setAttribute(k, props[k]);
    else el[k] = props[k];
  }
  (function add(list) {
    list.forEach(function (c) {
      if (Array.isArray(c)) add(c);
      else if (c != null && c !== false) el.append(c.nodeType ? c : String(c));
    });
  })([].slice.call(arguments, 2));
  return el;
}

function say(where, text, ok) {
  $(where).replaceChildren(text ? h('div', { class: 'message ' + (ok ? 'ok' : 'error') }, text) : '');
}

/**
 * JSON in and out: no body is a GET, null a POST without a body (the server reads none for it, and an
 * unread body would spoil the next request on the connection), a FormData a multipart POST. A 401 goes
 * back to the sign-in page. A refusal (an error status, or success:false with an error) throws an Error
 * carrying the status and the answer (a 409 lists usedBy); success:false alone (already gone, a failed
 * connector test) is an answer to read.
 */
function api(url, body) {
  var opts = body === undefined ? {} : body === null ? { method: 'POST' }
    : body instanceof FormData ? { method: 'POST', body: body }
    : { method: 'POST', headers: { 'Content-Type': 'application/json' }, body: JSON.stringify(body) };
  return fetch(url, opts).then(function (r) {
    if (r.status === 401) { location.href = '/'; throw new Error('Signed out'); }
    return r.text().then(function (text) {
      var data;
      try { data = JSON.parse(text); } catch (e) { data = { error: text }; }
      if (r.ok && !(data.success === false && data.error)) return data;
      var e = new Error(data.error || ('HTTP ' + r.status));
      e.status = r.status;
      e.data = data;
      throw e;
    });
  });
}

function bytes(n) {
  n = Number(n);
  if (!(n >= 0)) return '—';
  var u = ['B', 'KB', 'MB', 'GB', 'TB'], i = 0;
  while (n >= 1024 && i < u.length - 1) { n /= 1024; i++; }
  return n.toFixed(i ? 1 : 0) + ' ' + u[i];
}

function date(ms) { return ms ? new Date(Number(ms)).toLocaleString() : '–'; }
