// Stand-in for the video chat's signaling server (Socket.IO): it checks each user's auth_token against API_KEY,
// pairs waiting users, relays offer, answer, candidate and Leave to "To" with "from" added, answers failedconnect
// with nouser naming a video it serves under /videos/.
const fs = require('fs');
const http = require('http');
const path = require('path');
const { Server } = require('socket.io');

const PORT = process.env.PORT || 3000;
const API_KEY = process.env.API_KEY || 'videochat-dev-key';
const VIDEOS = path.join(__dirname, 'videos');
const NOUSER_VIDEO = process.env.NOUSER_VIDEO || 'placeholder.mp4';

const server = http.createServer((request, response) => {
  const name = decodeURIComponent(request.url).match(/^\/videos\/([\w.-]+)$/);
  const file = name && path.join(VIDEOS, name[1]);
  if (!file || !fs.existsSync(file)) {
    response.writeHead(404).end();
    return;
  }
  response.writeHead(200, { 'Content-Type': 'video/mp4', 'Content-Length': fs.statSync(file).size });
  fs.createReadStream(file).pipe(response);
});
const io = new Server(server);

// The app sends its API key Base64-encoded in the auth_token query parameter.
io.use((socket, next) => {
  const token = Buffer.from(String(socket.handshake.query.auth_token || ''), 'base64').toString();
  next(token === API_KEY ? undefined : new Error('invalid auth_token'));
});

let waiting = null;
io.on('connection', (socket) => {
  console.log(`${socket.id} connected`);
  if (waiting) {
    // The newcomer makes the offer to the user who was waiting.
    socket.emit('createoffer', { id: waiting.id });
    waiting = null;
  } else {
    waiting = socket;
  }
  // onAny runs as a message arrives, so one that comes just before its sender's disconnect is still relayed.
  socket.onAny((event, data) => {
    if (!['offer', 'answer', 'candidate', 'Leave'].includes(event)) return;
    console.log(`${event} ${socket.id} -> ${data && data.To}`);
    io.to(String(data && data.To)).emit(event, { ...data, from: socket.id });
  });
  socket.on('connected', () => console.log(`${socket.id} in a call`));
  socket.on('failedconnect', () => {
    if (waiting === socket) waiting = null;
    socket.emit('nouser', { url: NOUSER_VIDEO });
  });
  socket.on('disconnect', () => {
    console.log(`${socket.id} left`);
    if (waiting === socket) waiting = null;
  });
});

server.listen(PORT, () => console.log(`stub signaling server on port ${PORT}`));
