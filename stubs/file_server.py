#!/usr/bin/env python3
"""Stand-in for the app's upload/download servlets (uploads.example and images.example), for
running and testing this app here. Standard library only; keeps everything in --dir.

  POST /PutFileServlet, /PutImageServlet   multipart field "uploadedfile"; stores the file under a
                                           fresh ID that keeps the extension, answers the ID (plain
                                           text, no newline); the client sends it as a chat message.
  POST /PutProfileImageServlet             stores under the uploaded file name ("<last 9 of phone>.jpg",
                                           overwriting), answers that name; buddies later fetch it.
  GET  /GetImageServlet?IMAGEID=id[&ISTHUMB=1], /GetFileServlet?FILEID=id,
       /GetProfileImageServlet?IMAGEID=name[&d=width]   the stored bytes, or 404; with ISTHUMB=1
                                           the reduced picture that a camera embeds in a JPEG's
                                           EXIF block, when it has one.

Usage: file_server.py [--host 127.0.0.2] [--port 80] [--dir STORAGE]
"""
import argparse
import email.message
import mimetypes
import os
import re
import struct
import tempfile
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import unquote

SAFE = re.compile(r'^[A-Za-z0-9_+-][A-Za-z0-9._+-]{0,127}$')


def parse_multipart(body, content_type):
    """Returns (filename, bytes) of the first part that has a filename, or None."""
    msg = email.message.Message()
    msg['Content-Type'] = content_type
    boundary = msg.get_param('boundary')
    if not boundary:
        return None
    delim = b'--' + boundary.encode('latin-1')
    for part in body.split(delim)[1:]:
        if part.startswith(b'--'):
            break  # closing delimiter
        head, sep, data = part.partition(b'\r\n\r\n')
        if not sep:
            continue
        hdr = email.message.Message()
        for line in head.decode('latin-1').split('\r\n'):
            if ':' in line:
                name, value = line.split(':', 1)
                hdr[name.strip()] = value.strip()
        filename = hdr.get_param('filename', header='content-disposition')
        if filename is not None:
            # The part's data ends with the CRLF that precedes the next delimiter.
            return str(filename), data[:-2] if data.endswith(b'\r\n') else data
    return None


def exif_thumbnail(data):
    """The JPEG thumbnail in the EXIF block (APP1, IFD1) of a JPEG, as cameras write it, or None."""
    i = 2
    while data[:2] == b'\xff\xd8' and i + 4 <= len(data) and data[i] == 0xff and data[i + 1] != 0xda:
        size = struct.unpack('>H', data[i + 2:i + 4])[0]
        if data[i + 1] == 0xe1 and data[i + 4:i + 10] == b'Exif\0\0':
            tiff = data[i + 10:i + 2 + size]
            end = '<' if tiff[:2] == b'II' else '>'
            try:
                ifd0 = struct.unpack(end + 'I', tiff[4:8])[0]
                count = struct.unpack(end + 'H', tiff[ifd0:ifd0 + 2])[0]
                ifd1 = struct.unpack(end + 'I', tiff[ifd0 + 2 + 12 * count:ifd0 + 6 + 12 * count])[0]
                tags = {}
                for n in range(struct.unpack(end + 'H', tiff[ifd1:ifd1 + 2])[0] if ifd1 else 0):
                    tag, _, _, value = struct.unpack(end + 'HHII', tiff[ifd1 + 2 + 12 * n:ifd1 + 14 + 12 * n])
                    tags[tag] = value
            except struct.error:
                return None
            if 0x201 in tags and 0x202 in tags:   # JPEGInterchangeFormat, its length
                thumb = tiff[tags[0x201]:tags[0x201] + tags[0x202]]
                return thumb if thumb[:2] == b'\xff\xd8' else None
        i += 2 + size
    return None


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'

    def send(self, code, body=b'', ctype='text/plain'):
        self.send_response(code)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        if self.command != 'HEAD':
            self.wfile.write(body)

    def route(self):
        path, _, query = self.path.partition('?')
        # Values are taken with unquote (not unquote_plus): a '+' of a phone number stays a '+'.
        params = {}
        for pair in query.split('&'):
            key, _, value = pair.partition('=')
            params.setdefault(unquote(key), unquote(value))
        return path.rstrip('/').rsplit('/', 1)[-1], params

    def do_POST(self):
        servlet, _ = self.route()
        length = self.headers.get('Content-Length')
        if length is None:
            return self.send(411, b'length required')
        body = self.rfile.read(int(length))
        if servlet not in ('PutFileServlet', 'PutImageServlet', 'PutProfileImageServlet'):
            return self.send(404, b'not found')
        upload = parse_multipart(body, self.headers.get('Content-Type', ''))
        if upload is None:
            return self.send(400, b'no uploadedfile part')
        filename, data = upload
        base = os.path.basename(filename.replace('\\', '/'))
        if servlet == 'PutProfileImageServlet':
            name = re.sub(r'[^A-Za-z0-9._+-]', '_', base).lstrip('.')
            if not SAFE.match(name):
                return self.send(400, b'bad file name')
            folder = self.server.profiles
        else:
            ext = os.path.splitext(base)[1][1:]
            ext = re.sub(r'[^A-Za-z0-9]', '', ext)[:10]
            name = uuid.uuid4().hex + ('.' + ext if ext else '')
            folder = self.server.files
        tmp = os.path.join(folder, '.' + uuid.uuid4().hex)
        with open(tmp, 'wb') as f:
            f.write(data)
        os.replace(tmp, os.path.join(folder, name))
        self.log_message('%s stored %s (%d bytes) from %r', servlet, name, len(data), filename)
        self.send(200, name.encode('ascii'))

    def do_GET(self):
        servlet, params = self.route()
        if servlet == 'GetImageServlet':
            # ISTHUMB=1 asks for a reduced image: the camera's own EXIF thumbnail when there is one.
            # The standard library cannot decode or scale a JPEG, so otherwise the stand-in serves
            # the original bytes; the client scales them either way.
            # The "download" button also uses this servlet for non-image files, so serve any ID.
            name, folder = params.get('IMAGEID', ''), self.server.files
        elif servlet == 'GetFileServlet':
            name, folder = params.get('FILEID', ''), self.server.files
        elif servlet == 'GetProfileImageServlet':
            # d = the phone's screen width; not used (no stdlib scaling, see above).
            name, folder = params.get('IMAGEID', ''), self.server.profiles
        else:
            return self.send(404, b'not found')
        path = os.path.join(folder, name)
        if not SAFE.match(name) or not os.path.isfile(path):
            return self.send(404, b'not found')
        with open(path, 'rb') as f:
            data = f.read()
        if servlet == 'GetImageServlet' and params.get('ISTHUMB') == '1':
            data = exif_thumbnail(data) or data
        self.send(200, data, mimetypes.guess_type(name)[0] or 'application/octet-stream')

    do_HEAD = do_GET


def main():
    ap = argparse.ArgumentParser(description='Stand-in for the upload/download servlets.')
    ap.add_argument('--host', default='127.0.0.2')
    ap.add_argument('--port', type=int, default=80)
    ap.add_argument('--dir', default=None, help='storage folder (default: a new temp dir)')
    args = ap.parse_args()
    root = args.dir or tempfile.mkdtemp(prefix='file_server_')
    server = ThreadingHTTPServer((args.host, args.port), Handler)
    server.files = os.path.join(root, 'files')
    server.profiles = os.path.join(root, 'profiles')
    os.makedirs(server.files, exist_ok=True)
    os.makedirs(server.profiles, exist_ok=True)
    print('file_server on http://%s:%d storing in %s' % (args.host, args.port, root), flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == '__main__':
    main()
