// Trigame's built-in game server, run by the app's embedded Node.js: plain Node.js, no npm packages.
// It answers /local-info with the marker that the app polls for and serves the files of ./public.
'use strict';
const fs = require('fs');
const http = require('http');
const path = require('path');

const PORT = 8765;
const PUBLIC = path.join(__dirname, 'public');
const TYPES = { '.html': 'text/html; charset=utf-8', '.css': 'text/css', '.js': 'text/javascript', '.png': 'image/png' };

function send(response, status, type, body) {
  response.writeHead(status, { 'Content-Type': type, 'Cache-Control': 'no-store' });
  response.end(body);
}

http.createServer((request, response) => {
  if (request.method !== 'GET') return send(response, 405, 'text/plain', 'Method not allowed');
  let pathname;
  try {
    pathname = decodeURIComponent(new URL(request.url, 'http://localhost').pathname);
  } catch (error) {
    return send(response, 400, 'text/plain', 'Bad request');
  }
  if (pathname === '/local-info') {
    return send(response, 200, 'application/json', JSON.stringify({ service: 'trigame-local', port: PORT }));
  }
  const file = path.join(PUBLIC, pathname === '/' ? 'index.html' : pathname);
  // Nothing outside the public folder is served.
  if (!file.startsWith(PUBLIC + path.sep)) return send(response, 404, 'text/plain', 'Not found');
  fs.readFile(file, (error, data) => {
    if (error) return send(response, 404, 'text/plain', 'Not found');
    send(response, 200, TYPES[path.extname(file)] || 'application/octet-stream', data);
  });
}).listen(PORT, '0.0.0.0');
