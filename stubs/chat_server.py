#!/usr/bin/env python3
"""Stand-in for the app's two TCP chat servers, for running and testing this app here. Written
only from what the client sends and reads (shared/map/protocol.md section 1). Standard library
only; all state lives in memory.

  "Cpp" port (4972)   REGISTER, ordinary chat relay and receipts, MYCLOUDMATCH (+ MYCLOUDMATCHBUDDY
                      pushes), CHECKIN, BUDDYSTATUS, keep-alive.
  "Java" port (6872)  FBLOGIN, Facebook presence (FBPRESENCECHANGE) and Facebook chat relay,
                      keep-alive. Users signed in with FBLOGIN are all each other's friends; a
                      user's Facebook id is "-<100000 + server id>@chat.example".

Frames both ways are "[len]json": client frames are read as ISO-8859-1, server JSON is ASCII-only.
Every client frame is first acknowledged with RESPREQ (15); repeats are acknowledged only. Only
actionids 1, 3, 8, 10, 11, 15 and 21 are ever sent (the client crashes on any other).
Users are keyed by the last 9 characters of the number cleaned to digits and '+'.

Usage: chat_server.py [--host 127.0.0.1] [--cpp-port 4972] [--java-port 6872]
"""
import argparse
import collections
import json
import socketserver
import sys
import threading
import time
import traceback

REGISTER, CHATMSG, FBLOGIN, FBPRESENCE, MATCH, MATCHBUDDY, CHECKIN, RESPREQ, BUDDYSTATUS = (
    1, 3, 7, 8, 10, 11, 13, 15, 21)
KEEPALIVE_PHONE, KEEPALIVE_SOMEID = '0000000000', -13
CHAT_COPY = {'chatmsg': '', 'isfbchat': 0, 'someid': 0, 'msgtype': 0, 'BuddyPhones': [],
             'hideLastSeenFlag': None, 'StatusMsg': None, 'groupName': None}  # None: only if sent

lock = threading.RLock()                  # one lock around all state and all sends
users = {}                                # key -> {'id', 'phone', 'seen', 'hide'}
online = {}                               # ('cpp'|'java', key) -> Conn
queues = collections.defaultdict(list)    # ('cpp'|'java', key) -> frames waiting for that user
handled = collections.OrderedDict()       # (sender, ReqID, actionid, someid) of handled requests
matched_by = collections.defaultdict(set)  # key of a matched number -> keys of its matchers
told = set()                              # (matched, matcher) pairs already pushed
broadcasts = set()                        # (sender key, someid) of relayed msgtype 2/3 messages
fb = {}                                   # key -> {'id': facebook id, 'name', 'token'}
fb_keys = {}                              # facebook id -> key


def log(*args):
    print(time.strftime('%H:%M:%S'), *args, file=sys.stderr, flush=True)


def clean(number):
    return ''.join(c for c in str(number) if c.isdigit() or c == '+')


def key(number):
    return clean(number)[-9:]


def frame(action, reqid=None, phone='', name='', to='', **extra):
    """A server frame: the seven envelope keys the client reads, then the action's own keys."""
    f = {'DROID_MAJOR_VERSION': 7, 'ReqID': reqid or str(int(time.time() * 1000)),
         'actionid': action, 'phonenumber': phone, 'name': name, 'istimeout': 0,
         'receiverphonenumber': to}
    f.update(extra)
    return f


class Conn:
    def __init__(self, sock, kind):
        self.sock, self.kind, self.key = sock, kind, None

    def send(self, obj):
        data = json.dumps(obj, ensure_ascii=True, separators=(',', ':'))
        try:
            self.sock.sendall(('[%d]%s' % (len(data), data)).encode('ascii'))
        except OSError as e:
            log(self.kind, self.key, 'send failed:', e)
            return False
        if obj['actionid'] != RESPREQ:
            log(self.kind, '->', self.key, 'action', obj['actionid'], obj['phonenumber'])
        return True


def deliver(kind, k, obj):
    """Send to the user's connection of that kind now, or keep it until that user identifies."""
    c = online.get((kind, k))
    if not (c and c.send(obj)):
        queues[(kind, k)].append(obj)


def new_user(phone):
    k = key(phone)
    u = users[k] = {'id': len(users) + 1, 'phone': clean(phone), 'seen': 0, 'hide': None}
    log('new user', u['id'], u['phone'])
    for matcher in matched_by.pop(k, ()):
        tell(k, matcher)
    return u


def tell(matched, matcher):
    """MYCLOUDMATCHBUDDY to the matched user about the user who matched it (once per pair)."""
    if (matched, matcher) not in told:
        told.add((matched, matcher))
        m = users[matcher]
        deliver('cpp', matched, frame(MATCHBUDDY, phone=m['phone'], name=m['phone'],
                                      to=users[matched]['phone'], MatcherServerID=m['id']))


def presence(friend, status, to):
    """FBPRESENCECHANGE: 1 unavailable, 2 available, 3 away."""
    return frame(FBPRESENCE, phone=friend['id'], name=friend['name'], to=to, threadid=friend['id'],
                 availableflag=int(status != 1), presencestatuschange=status)


def fb_presence(k, status):
    """Tell k's online Facebook friends about k; when k comes online, tell k about them too."""
    me = fb.get(k)
    if not me:
        return
    for f, friend in fb.items():
        c = online.get(('java', f))
        if f == k or not c:
            continue
        c.send(presence(me, status, users[f]['phone']))
        if status != 1 and ('java', k) in online:
            online[('java', k)].send(presence(friend, 2, users[k]['phone']))


def touch(conn, phone, m):
    """Note who is on this connection (created if unknown), their last seen and hide flag."""
    k = key(phone)
    if not k:
        return
    u = users.get(k) or new_user(phone)
    u['seen'] = int(time.time())
    if m.get('hideLastSeenFlag') in (0, 1):
        u['hide'] = m['hideLastSeenFlag']
    if conn.key != k or online.get((conn.kind, k)) is not conn:
        if conn.key and online.get((conn.kind, conn.key)) is conn:
            del online[(conn.kind, conn.key)]
        conn.key, online[(conn.kind, k)] = k, conn
        log(conn.kind, 'connection is', u['phone'])
        if conn.kind == 'java':
            fb_presence(k, 2)


def on_register(conn, m):
    phone = m.get('phonenumber', '')
    if not key(phone):
        return log('REGISTER without a number ignored')
    u = users.get(key(phone))
    status = 1 if u else 0
    u = u or new_user(phone)
    conn.send(frame(REGISTER, phone=clean(phone), name=clean(phone), to=clean(phone),
                    registerstatus=status, createdid=u['id']))


def on_chat(conn, m):
    sender, s = m.get('phonenumber', ''), key(m.get('phonenumber', ''))
    receipt = m.get('chatmsg') == 'RECV_MSG'
    if m.get('isfbchat') == 1:
        if not receipt and s in fb:   # Facebook receipts (they come on Cpp) can't be routed
            fb_chat(s, m)
        return
    if m.get('msgtype') in (2, 3) and not receipt:
        broadcasts.add((s, m.get('someid')))
    members = m.get('chatMembers') or m.get('BuddyPhones') or []
    for r in m.get('BuddyPhones') or []:
        rk = key(r)
        if rk == s or rk not in users or (receipt and (rk, m.get('someid')) in broadcasts):
            continue   # self, unknown, or a receipt of a status/picture broadcast
        seen, chat_members = {rk}, []   # chatMembers for R = (members + sender) - R
        for p in list(members) + [sender]:
            if key(p) not in seen:
                seen.add(key(p))
                chat_members.append(p)
        out = frame(CHATMSG, phone=sender, name=m.get('name', sender), to=users[rk]['phone'],
                    chatMembers=chat_members)
        out.update((f, m.get(f, d)) for f, d in CHAT_COPY.items() if f in m or d is not None)
        deliver('cpp', rk, out)


def fb_chat(s, m):
    me = fb[s]
    for fid in m.get('BuddyPhones') or []:
        rk = fb_keys.get(fid)
        if rk is None or rk == s:
            continue
        out = frame(CHATMSG, phone=me['id'], name=me['name'], to=fid)
        out.update((f, m.get(f, d)) for f, d in CHAT_COPY.items() if f in m or d is not None)
        out.update(BuddyPhones=[me['id']], chatMembers=[me['id']])
        deliver('java', rk, out)


def on_match(conn, m):
    me = key(m.get('phonenumber', ''))
    found = []
    for c in m.get('contactlist') or []:
        k = key(c.get('phonenumber', '')) if isinstance(c, dict) else ''
        if not k or k == me:
            continue
        if k in users:
            found.append({'ServerID': users[k]['id'], 'name': c.get('name') or c['phonenumber'],
                          'phonenumber': c['phonenumber']})
            if me in users:
                tell(k, me)
        elif me:
            matched_by[k].add(me)
    conn.send(frame(MATCH, phone=m.get('phonenumber', ''), name=m.get('name', ''),
                    to=m.get('phonenumber', ''), contactlist=found))


def on_buddy_status(conn, m):
    number = m.get('buddyPhoneNumber', '')
    u = users.get(key(number))
    flag = 2 if not u or u['hide'] is None else u['hide']   # 2: unknown, client keeps its value
    show = flag != 0 and u is not None
    conn.send(frame(BUDDYSTATUS, phone=m.get('phonenumber', ''), name=m.get('name', ''),
                    to=m.get('phonenumber', ''),
                    lastSeenSecTimestamp=u['seen'] if show else 0, hideLastSeenFlag=flag,
                    isOnline=int(show and ('cpp', key(number)) in online),
                    buddyPhoneNumber=number))


def on_fb_login(conn, m):
    k = conn.key
    if conn.kind != 'java' or k is None:
        return log(conn.kind, 'FBLOGIN ignored')
    if k not in fb:
        fid = '-%d@chat.example' % (100000 + users[k]['id'])
        fb[k], fb_keys[fid] = {'id': fid, 'name': 'FB ' + users[k]['phone']}, k
    fb[k]['token'] = m.get('password', '')
    log('facebook sign-in', users[k]['phone'], 'as', fb[k]['id'])
    fb_presence(k, 2)


ACTIONS = {REGISTER: on_register, CHATMSG: on_chat, MATCH: on_match,
           BUDDYSTATUS: on_buddy_status, FBLOGIN: on_fb_login}   # CHECKIN: acknowledged only


def handle(conn, m):
    act, rid = m.get('actionid'), str(m.get('ReqID', ''))
    if rid.isdigit():
        conn.send(frame(RESPREQ, rid, str(m.get('phonenumber', '')), str(m.get('name', ''))))
    keepalive = act == CHATMSG and (m.get('phonenumber') == KEEPALIVE_PHONE or (
        m.get('someid') == KEEPALIVE_SOMEID and m.get('chatmsg') == 'RECV_MSG'))
    phone = ((m.get('BuddyPhones') or [''])[0] if keepalive else m.get('phonenumber', ''))
    req = (key(phone), rid, act, m.get('someid'))
    repeat = req in handled
    handled[req] = True
    if len(handled) > 20000:
        handled.popitem(last=False)
    if not keepalive:
        log(conn.kind, '<-', phone, 'action', act, 'repeat' if repeat else '')
    if act != REGISTER:
        touch(conn, phone, m)
    if not repeat and not keepalive and act in ACTIONS:
        ACTIONS[act](conn, m)
    if act == REGISTER:
        touch(conn, phone, m)
    if conn.key and online.get((conn.kind, conn.key)) is conn:
        for obj in queues.pop((conn.kind, conn.key), []):
            deliver(conn.kind, conn.key, obj)


def read_frames(sock):
    """Yields the payload of each "[len]json" frame, decoded as ISO-8859-1."""
    buf = b''
    while True:
        start = buf.find(b'[')
        end = buf.find(b']', start)
        if start < 0:
            buf = b''
        elif end > start and not buf[start + 1:end].isdigit():
            buf = buf[start + 1:]
        elif end > start and len(buf) >= end + 1 + int(buf[start + 1:end]):
            n = int(buf[start + 1:end])
            yield buf[end + 1:end + 1 + n].decode('latin-1')
            buf = buf[end + 1 + n:]
            continue
        data = sock.recv(65536)
        if not data:
            return
        buf += data


class Handler(socketserver.BaseRequestHandler):
    def handle(self):
        conn = Conn(self.request, self.server.kind)
        log(conn.kind, 'connect from', self.client_address[1])
        try:
            for text in read_frames(self.request):
                try:
                    m = json.loads(text)
                except ValueError:
                    log(conn.kind, 'bad frame', text[:80])
                    continue
                with lock:
                    try:
                        if isinstance(m, dict):
                            handle(conn, m)
                    except Exception:
                        traceback.print_exc()
        except OSError as e:
            log(conn.kind, 'read failed:', e)
        finally:
            with lock:
                log(conn.kind, 'disconnect', conn.key)
                if conn.key and online.get((conn.kind, conn.key)) is conn:
                    del online[(conn.kind, conn.key)]
                    if conn.kind == 'java':
                        fb_presence(conn.key, 1)


class Server(socketserver.ThreadingTCPServer):
    allow_reuse_address = True
    daemon_threads = True


def main():
    ap = argparse.ArgumentParser(description='Stand-in for the app\'s TCP chat servers.')
    ap.add_argument('--host', default='127.0.0.1')
    ap.add_argument('--cpp-port', type=int, default=4972)
    ap.add_argument('--java-port', type=int, default=6872)
    args = ap.parse_args()
    for kind, port in (('cpp', args.cpp_port), ('java', args.java_port)):
        server = Server((args.host, port), Handler)
        server.kind = kind
        threading.Thread(target=server.serve_forever, daemon=True).start()
    print('chat stand-in listening on %s (cpp %d, java %d)' % (args.host, args.cpp_port, args.java_port),
          flush=True)
    try:
        threading.Event().wait()
    except KeyboardInterrupt:
        pass


if __name__ == '__main__':
    main()
