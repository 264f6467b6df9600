// Stand-in for the app's cloud server (a hosted service that can't be had here), for local runs and
// tests: accounts with hashed passwords and Bearer tokens, sync pull/push, backups and photos, each
// per account, kept in memory for as long as it runs. HTTPS on localhost with the certificate that
// make-tls.sh writes to stubs/tls/.
// Start: node stubs/cloud-server.js [port]   (default 8443; the app's server URL is then https://localhost:PORT)
'use strict';
const https = require('https');
const crypto = require('crypto');
const fs = require('fs');
const path = require('path');

const port = Number(process.argv[2] || process.env.CLOUD_PORT || 8443);
const tls = path.join(__dirname, 'tls');
const MAX_PHOTO = 5 * 1024 * 1024;
const accounts = new Map(); // email -> { id, email, salt, hash, data, dataAt, backups: [], photos: Map }
const tokens = new Map(); // token -> account
let nextId = 1;

const hash = (password, salt) => crypto.scryptSync(password, salt, 32).toString('hex');
const issue = (account) => {
  const token = crypto.randomBytes(24).toString('hex');
  tokens.set(token, account);
  return { token, user: { id: account.id, email: account.email } };
};

function send(res, code, body) {
  res.writeHead(code, { 'Content-Type': 'application/json' });
  res.end(JSON.stringify(body));
}

function readJson(req) {
  return new Promise((resolve, reject) => {
    const chunks = [];
    let size = 0;
    req.on('data', (c) => {
      size += c.length;
      if (size > 2 * MAX_PHOTO) { reject(Object.assign(new Error('Cerere prea mare'), { code: 413 })); req.destroy(); }
      else chunks.push(c);
    });
    req.on('end', () => {
      try { resolve(JSON.parse(Buffer.concat(chunks).toString('utf8') || '{}')); }
      catch (e) { reject(Object.assign(new Error('JSON invalid'), { code: 400 })); }
    });
  });
}

async function handle(req, res) {
  const url = new URL(req.url, 'https://localhost');
  const route = `${req.method} ${url.pathname}`;
  if (route === 'GET /health') return send(res, 200, { ok: true });

  if (route === 'POST /auth/register') {
    const { email, password } = await readJson(req);
    const key = String(email || '').trim().toLowerCase();
    if (!/^[^@\s]+@[^@\s]+$/.test(key)) return send(res, 400, { error: 'Email invalid' });
    if (String(password || '').length < 6) return send(res, 400, { error: 'Parola trebuie să aibă cel puțin 6 caractere' });
    if (accounts.has(key)) return send(res, 409, { error: 'Contul există deja' });
    const salt = crypto.randomBytes(16).toString('hex');
    const account = { id: nextId++, email: key, salt, hash: hash(password, salt), data: null, dataAt: 0, backups: [], photos: new Map() };
    accounts.set(key, account);
    return send(res, 201, issue(account));
  }
  if (route === 'POST /auth/login') {
    const { email, password } = await readJson(req);
    const account = accounts.get(String(email || '').trim().toLowerCase());
    const given = Buffer.from(account ? hash(String(password || ''), account.salt) : '', 'hex');
    if (!account || !crypto.timingSafeEqual(given, Buffer.from(account.hash, 'hex'))) {
      return send(res, 401, { error: 'Email sau parolă greșită' });
    }
    return send(res, 200, issue(account));
  }

  const auth = /^Bearer (.+)$/.exec(req.headers.authorization || '');
  const account = auth && tokens.get(auth[1]);
  if (!account) return send(res, 401, { error: 'Autentificare necesară' });

  if (route === 'GET /sync/pull') {
    // The app reads a missing "data" as nothing stored yet, so whatever is stored comes back;
    // "since" (the caller's last sync) only sets "changed".
    const since = Number(url.searchParams.get('since') || 0);
    const body = { server_time: Date.now() };
    if (account.data) Object.assign(body, { data: account.data, changed: account.dataAt > since });
    return send(res, 200, body);
  }
  if (route === 'POST /sync/push') {
    const { data } = await readJson(req);
    if (!data || typeof data !== 'object' || Array.isArray(data)) return send(res, 400, { error: 'Lipsesc datele' });
    account.data = data;
    account.dataAt = Date.now();
    return send(res, 200, { server_time: account.dataAt });
  }
  if (route === 'POST /backups') {
    const { data } = await readJson(req);
    if (!data || typeof data !== 'object' || Array.isArray(data)) return send(res, 400, { error: 'Lipsesc datele' });
    const backup = { id: account.backups.length + 1, data, syncedAt: Date.now() };
    account.backups.push(backup);
    return send(res, 201, { id: backup.id, syncedAt: backup.syncedAt });
  }
  if (route === 'GET /backups/latest') {
    const latest = account.backups[account.backups.length - 1];
    if (!latest) return send(res, 404, { error: 'Nu există backup' });
    return send(res, 200, { id: latest.id, data: latest.data, syncedAt: latest.syncedAt });
  }
  if (route === 'POST /photos/upload') {
    const { image_base64: image } = await readJson(req);
    const bytes = Buffer.from(String(image || ''), 'base64');
    if (bytes.length === 0) return send(res, 400, { error: 'Imagine lipsă' });
    if (bytes.length > MAX_PHOTO) return send(res, 413, { error: 'Fotografia depășește 5 MB' });
    const id = crypto.createHash('sha256').update(bytes).digest('hex');
    account.photos.set(id, bytes);
    return send(res, 201, { photo_id: id });
  }
  const photo = /^\/photos\/([a-f0-9]{64})$/.exec(url.pathname);
  if (req.method === 'GET' && photo) {
    const bytes = account.photos.get(photo[1]);
    if (!bytes) return send(res, 404, { error: 'Fotografie inexistentă' });
    res.writeHead(200, { 'Content-Type': 'image/jpeg', 'Content-Length': bytes.length });
    return res.end(bytes);
  }
  return send(res, 404, { error: 'Rută inexistentă' });
}

https.createServer({ key: fs.readFileSync(path.join(tls, 'key.pem')), cert: fs.readFileSync(path.join(tls, 'cert.pem')) }, (req, res) => {
  handle(req, res).catch((e) => send(res, e.code || 500, { error: e.message }));
}).listen(port, 'localhost', () => console.log(`cloud stand-in on https://localhost:${port}`));
