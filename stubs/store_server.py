#!/usr/bin/env python3
"""Stand-in for the app's store server (store.example and downloads.example), for running and
testing this app here. Standard library only; records live in memory, loaded from --seed at start.

  POST /CreateServlet, /ReadServlet, /UpdateServlet, /ReadFKServlet, /ReadQueryServlet,
       /RateContentServlet, /UpdateDownloadCountServlet
        body "netRequest=[L][1]{json}" (raw, NOT form-decoded); answer "[N][1]{json}" with N the
        byte length of "[1]{json}", ASCII-only JSON. "Nothing" (unknown id, bad input) is an empty
        200, which the client takes as no answer; a non-2xx would make it retry 5 times.
  GET  /PullNewContentServlet          unframed {"items":[..],"categories":[..],"fixedCategories":[..]}
  GET  /GetImageServlet?image=NAME[&sw=W&sl=H]   solid-colour PNG of W x H (colour from NAME)
  GET  /DownloadContentServlet?contentName=NAME, /content/NAME   small text file for a content
        name used by a seeded item (last path segment of itemURL, itemURL1 or itemLink), else 404

DeleteServlet and ReadAllServlet are not served: the client never constructs NDelete or NReadAll.

Usage: store_server.py [--host 127.0.0.4] [--port 80] [--seed stubs/store_seed.json]
"""
import argparse
import json
import os
import re
import struct
import threading
import time
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import unquote, unquote_plus

# Model keys per type (server/persist/models). ServerDM adds id, createdDateTimeStamp, type.
INTS = {1: (), 2: ('categoryId', 'fixedCategoryId'),
        3: ('price', 'rating', 'downloadCount', 'itemType', 'categoryId', 'rating1Count',
            'rating2Count', 'rating3Count', 'rating4Count', 'rating5Count')}
STRS = {1: ('phoneNumber', 'fbToken', 'fbXId', 'pushRegistrationID'),
        2: ('categoryName', 'shortDescription', 'thumbUrl'),
        3: ('longDescription', 'shortDescription', 'author', 'title', 'itemURL', 'itemURL1',
            'itemLink', 'thumbImageURL')}
BASE = ('id', 'createdDateTimeStamp', 'type')
NEW_DAYS = 7  # PullNewContentServlet: an item is "new" if created within the last 7 days

# The search text s sits four times in the fixed query of SearchResults/SearchItemScreen
# (with ' doubled); the stand-in only takes s back out of it and never runs the SQL.
Q_PRE = "SELECT * FROM storeitemdm WHERE author LIKE '%"


def query_template(s):
    return (Q_PRE + s + "%' OR shortDescription LIKE '%" + s + "%' OR longDescription LIKE '%"
            + s + "%' OR title LIKE '%" + s + "%'")


def search_text(query):
    """The search text of the client's fixed query, or None if query is not that template."""
    n, rest = divmod(len(query) - len(query_template('')), 4)
    if n < 0 or rest:
        return None
    s = query[len(Q_PRE):len(Q_PRE) + n]
    return s.replace("''", "'") if query_template(s) == query else None


def as_list(value):
    """fieldName/fieldVal: a JSON array, or the string "[a, b]" of an old org.json."""
    if isinstance(value, list):
        return value
    if isinstance(value, str) and value.startswith('[') and value.endswith(']'):
        return [v.strip() for v in value[1:-1].split(',')] if value[1:-1].strip() else []
    return None


def to_int(value):
    try:
        return int(value)
    except (TypeError, ValueError):
        return None


def png(width, height, rgb):
    def chunk(tag, data):
        return (struct.pack('>I', len(data)) + tag + data
                + struct.pack('>I', zlib.crc32(tag + data) & 0xffffffff))
    rows = (b'\x00' + bytes(rgb) * width) * height
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b''))


class Store:
    def __init__(self, seed_path):
        self.lock = threading.Lock()
        self.tables = {1: {}, 2: {}, 3: {}}
        with open(seed_path, encoding='utf-8') as f:
            seed = json.load(f)
        now = int(time.time())
        for rtype, key in ((2, 'categories'), (3, 'items')):
            for rec in seed.get(key, []):
                created = now - int(float(rec.get('ageDays', 30)) * 86400)
                clean = self.clean(rtype, rec, {'createdDateTimeStamp': created})
                if clean is None or to_int(rec.get('id')) is None:
                    raise ValueError('bad seed record: %r' % (rec,))
                clean['id'] = int(rec['id'])
                if rtype == 3:
                    self.rerate(clean)
                self.tables[rtype][clean['id']] = clean
        # Content names a seeded item links to, for DownloadContentServlet.
        self.contents = {}
        for item in self.tables[3].values():
            for key in ('itemURL', 'itemURL1', 'itemLink'):
                name = item[key].rsplit('/', 1)[-1]
                if name:
                    self.contents[name] = item

    @staticmethod
    def clean(rtype, data, base):
        """A full record of rtype from data (missing keys 0 / ""), or None if a value is bad."""
        rec = dict(base, type=rtype)
        for key in INTS[rtype]:
            rec[key] = to_int(data.get(key, 0))
            if rec[key] is None:
                return None
        for key in STRS[rtype]:
            value = data.get(key)
            rec[key] = '' if value is None else str(value)
            # The client takes any string starting with '[' for an array and crashes on it.
            if rec[key].startswith('['):
                return None
        return rec

    @staticmethod
    def rerate(item):
        counts = [item['rating%dCount' % k] for k in range(1, 6)]
        total = sum(counts)
        # Shown by the client as "<rating>/5": the mean star value rounded half up, 0 if unrated.
        item['rating'] = (sum(k * c for k, c in zip(range(1, 6), counts)) * 2 + total) // (2 * total) if total else 0

    def create(self, req):
        rtype = to_int(req.get('type'))
        if rtype not in self.tables:
            return None
        rec = self.clean(rtype, req, {'createdDateTimeStamp': int(time.time())})
        if rec is None:
            return None
        table = self.tables[rtype]
        if rtype == 1:  # one store user per phone number: a repeated create gets the same id
            for old in table.values():
                if old['phoneNumber'] and old['phoneNumber'] == rec['phoneNumber']:
                    return {'id': old['id']}
        rec['id'] = max(table, default=0) + 1
        if rtype == 3:
            self.rerate(rec)
        table[rec['id']] = rec
        return {'id': rec['id']}

    def get(self, req, rtype=None):
        rtype = to_int(req.get('type')) if rtype is None else rtype
        return self.tables.get(rtype, {}).get(to_int(req.get('id')))

    def update(self, req):
        old = self.get(req)
        if old is None:
            return None
        given = {k: v for k, v in req.items() if k not in BASE}
        rec = self.clean(old['type'], dict(old, **given), {k: old[k] for k in BASE})
        if rec is None:
            return None
        if rec['type'] == 3:
            self.rerate(rec)
        old.update(rec)
        return {'id': old['id']}

    def page(self, records, req):
        """Sorts and pages; serverStartIndex is the start of the next page."""
        rtype = to_int(req.get('type'))
        field = req.get('sortField')
        if field not in BASE + INTS.get(rtype, ()) + STRS.get(rtype, ()):
            field = 'createdDateTimeStamp'
        records = sorted(records, key=lambda r: (r[field], r['id']),
                         reverse=to_int(req.get('sortDirection')) == 1)
        start = max(to_int(req.get('startIndex')) or 0, 0)
        count = max(to_int(req.get('recordCount')) or 0, 0)
        chunk = records[start:start + count]
        return {'serverStartIndex': start + len(chunk), 'wasCacheInitialized': 1 if start == 0 else 0,
                'wasCacheUpdated': 0, 'records': chunk}

    def read_fk(self, req):
        rtype = to_int(req.get('type'))
        names, vals = as_list(req.get('fieldName')), as_list(req.get('fieldVal'))
        if rtype not in self.tables or names is None or vals is None or len(names) != len(vals):
            return None
        conds = []
        for name, val in zip(names, vals):
            if name in INTS[rtype] or name in ('id', 'createdDateTimeStamp'):
                val = to_int(val)
            elif name in STRS[rtype]:
                val = '' if val is None else str(val)
            else:
                val = None  # unknown column: matches nothing
            conds.append((name, val))
        if any(val is None for _, val in conds):
            found = []
        else:
            found = [r for r in self.tables[rtype].values() if all(r[n] == v for n, v in conds)]
        return self.page(found, req)

    def read_query(self, req):
        text = search_text(unquote_plus(str(req.get('readQueryVal', ''))))
        found = []
        if text is not None and to_int(req.get('type')) == 3:
            text = text.lower()
            found = [r for r in self.tables[3].values()
                     if any(text in r[k].lower() for k in ('author', 'shortDescription', 'longDescription', 'title'))]
        return self.page(found, req)

    def rate(self, req):
        item, rate = self.get(req, 3), to_int(req.get('rate'))
        if item is None or rate not in range(1, 6):
            return None
        item['rating%dCount' % rate] += 1
        self.rerate(item)
        return item

    def count_download(self, req):
        item = self.get(req, 3)
        if item is not None:
            item['downloadCount'] += 1
        return item

    def pull_new(self):
        """Items created within NEW_DAYS, every ancestor category of theirs, and the non-zero
        fixedCategoryId (aspect) of those categories."""
        since = int(time.time()) - NEW_DAYS * 86400
        items = sorted(i['id'] for i in self.tables[3].values() if i['createdDateTimeStamp'] >= since)
        cats, fixed = set(), set()
        for item_id in items:
            cat = self.tables[2].get(self.tables[3][item_id]['categoryId'])
            while cat is not None and cat['id'] not in cats:
                cats.add(cat['id'])
                if cat['fixedCategoryId']:
                    fixed.add(cat['fixedCategoryId'])
                cat = self.tables[2].get(cat['categoryId'])
        return {'items': items, 'categories': sorted(cats), 'fixedCategories': sorted(fixed)}


SERVLETS = {'CreateServlet': Store.create, 'ReadServlet': Store.get, 'UpdateServlet': Store.update,
            'ReadFKServlet': Store.read_fk, 'ReadQueryServlet': Store.read_query,
            'RateContentServlet': Store.rate, 'UpdateDownloadCountServlet': Store.count_download}
FRAME = re.compile(r'^netRequest=\[(\d+)\]\[1\](\{.*\})\s*$', re.S)


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'

    def send(self, code, body=b'', ctype='text/plain; charset=utf-8'):
        self.send_response(code)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        if self.command != 'HEAD':
            self.wfile.write(body)

    def route(self):
        path, _, query = self.path.partition('?')
        params = {}
        for pair in query.split('&'):
            key, _, value = pair.partition('=')
            params.setdefault(unquote(key), unquote(value))
        return unquote(path), params

    def do_POST(self):
        path, _ = self.route()
        body = self.rfile.read(int(self.headers.get('Content-Length') or 0))
        servlet = SERVLETS.get(path.rstrip('/').rsplit('/', 1)[-1])
        if servlet is None:
            return self.send(404, b'not found')
        try:
            text = body.decode('utf-8')
        except UnicodeDecodeError:
            text = body.decode('latin-1')
        match = FRAME.match(text)
        try:
            req = json.loads(match.group(2)) if match else None
        except ValueError:
            req = None
        if not isinstance(req, dict):
            self.log_message('bad frame: %r', text[:200])
            return self.send(200, b'')
        with self.server.store.lock:
            answer = servlet(self.server.store, req)
            payload = '[1]' + json.dumps(answer, separators=(',', ':')) if answer is not None else ''
        self.log_message('%s %s -> %s', path, json.dumps(req)[:300], payload[:300])
        if not payload:
            return self.send(200, b'')
        self.send(200, ('[%d]%s' % (len(payload), payload)).encode('ascii'))

    def do_GET(self):
        path, params = self.route()
        store = self.server.store
        if path == '/PullNewContentServlet':
            with store.lock:
                body = json.dumps(store.pull_new())
            return self.send(200, body.encode('ascii'), 'application/json')
        if path == '/GetImageServlet':
            name = params.get('image', '')
            size = [min(max(to_int(params.get(k)) or 64, 1), 512) for k in ('sw', 'sl')]
            c = zlib.crc32(name.encode('utf-8'))
            return self.send(200, png(size[0], size[1], (64 + (c & 127), 64 + (c >> 8 & 127), 64 + (c >> 16 & 127))),
                             'image/png')
        if path == '/DownloadContentServlet' or path.startswith('/content/'):
            name = params.get('contentName', '') if path == '/DownloadContentServlet' else path[len('/content/'):]
            item = store.contents.get(name)
            if item is None:
                return self.send(404, b'not found')
            body = ('Stand-in content "%s" of store item %d: %s by %s.\n'
                    % (name, item['id'], item['title'], item['author'])).encode('utf-8')
            return self.send(200, body)
        self.send(404, b'not found')

    do_HEAD = do_GET


def main():
    ap = argparse.ArgumentParser(description='Stand-in for the store server.')
    ap.add_argument('--host', default='127.0.0.4')
    ap.add_argument('--port', type=int, default=80)
    ap.add_argument('--seed', default=os.path.join(os.path.dirname(os.path.abspath(__file__)), 'store_seed.json'))
    args = ap.parse_args()
    server = ThreadingHTTPServer((args.host, args.port), Handler)
    server.store = Store(args.seed)
    print('store_server on http://%s:%d with %d categories, %d items from %s'
          % (args.host, args.port, len(server.store.tables[2]), len(server.store.tables[3]), args.seed), flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == '__main__':
    main()
