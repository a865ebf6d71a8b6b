#!/usr/bin/env python3
"""Stand-in for the Facebook sign-in broker of the chat server (chat.example), for running and
testing this app here. No Facebook is involved: opening IDReqServlet "signs in" at once.

  GET /IDReqServlet?xid=X                 what the browser opens: gives xid X a fresh token
                                          ("stub-token-<hex>") and answers a small HTML page.
  GET /FBOAuthRedirectServlet?fetchID=X   {"errorCode":0,"accessToken":"<token>"} for a signed-in
                                          xid, {"errorCode":1} otherwise (read by FBFetchTokenTask).

Plain HTTP on --host:--port, and HTTPS on --host:--tls-port when --cert and --key (PEM) are given;
the client itself fetches https://chat.example/FBOAuthRedirectServlet. Both share one token table.

Usage: fb_broker.py [--host 127.0.0.3] [--port 80] [--tls-port 443] [--cert C.pem --key K.pem]
"""
import argparse
import html
import json
import secrets
import ssl
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import unquote

TOKENS = {}  # xid -> access token
LOCK = threading.Lock()


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'

    def send(self, code, body, ctype):
        body = body.encode('ascii', 'xmlcharrefreplace')
        self.send_response(code)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        path, _, query = self.path.partition('?')
        params = {}
        for pair in query.split('&'):
            key, _, value = pair.partition('=')
            params.setdefault(unquote(key), unquote(value))
        servlet = path.rstrip('/').rsplit('/', 1)[-1]
        if servlet == 'IDReqServlet':
            xid = params.get('xid', '')
            if not xid:
                return self.send(400, '<html><body>missing xid</body></html>', 'text/html')
            token = 'stub-token-' + secrets.token_hex(16)
            with LOCK:
                TOKENS[xid] = token
            self.log_message('xid %r signed in', xid)
            return self.send(200, '<html><head><title>Signed in</title></head><body>'
                             '<p>Signed in (%s). You can go back to the app.</p></body></html>'
                             % html.escape(xid), 'text/html')
        if servlet == 'FBOAuthRedirectServlet':
            with LOCK:
                token = TOKENS.get(params.get('fetchID', ''))
            # Always 200: the client retries non-200 answers, and reads errorCode != 0 as failure
            # (it then clears its stored xid).
            answer = {'errorCode': 0, 'accessToken': token} if token else {'errorCode': 1}
            return self.send(200, json.dumps(answer, separators=(',', ':')), 'application/json')
        self.send(404, 'not found', 'text/plain')


def serve(server):
    server.serve_forever()


def main():
    ap = argparse.ArgumentParser(description='Stand-in for the Facebook sign-in broker.')
    ap.add_argument('--host', default='127.0.0.3')
    ap.add_argument('--port', type=int, default=80)
    ap.add_argument('--tls-port', type=int, default=443)
    ap.add_argument('--cert', help='PEM certificate for HTTPS')
    ap.add_argument('--key', help='PEM private key for HTTPS')
    args = ap.parse_args()
    servers = [ThreadingHTTPServer((args.host, args.port), Handler)]
    print('fb_broker on http://%s:%d' % (args.host, args.port), flush=True)
    if args.cert and args.key:
        ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
        ctx.load_cert_chain(args.cert, args.key)
        tls = ThreadingHTTPServer((args.host, args.tls_port), Handler)
        # Handshake on first read, in the handler's thread, so a failing client can't stall accept().
        tls.socket = ctx.wrap_socket(tls.socket, server_side=True, do_handshake_on_connect=False)
        servers.append(tls)
        print('fb_broker on https://%s:%d' % (args.host, args.tls_port), flush=True)
    for server in servers[1:]:
        threading.Thread(target=serve, args=(server,), daemon=True).start()
    try:
        serve(servers[0])
    except KeyboardInterrupt:
        pass


if __name__ == '__main__':
    main()
