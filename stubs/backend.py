#!/usr/bin/env python3
"""Stand-in for the services PromptLens calls: Supabase (auth/v1 signup, token, recover; rest/v1
profiles, announcements, app_versions) and Gemini's generateContent. State is kept in memory while
it runs, seeded from seed.json. Usage: python3 stubs/backend.py [port]  (127.0.0.1, default 54321)."""
import base64, json, os, secrets, sys, threading, time, uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

ANON_KEY = 'promptlens-anon-key'
GEMINI_QUOTA_PER_MINUTE = 2
with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), 'seed.json')) as f:
    SEED = json.load(f)
users, tokens, key_calls = {}, {}, {}  # email -> user row; access token -> email; Gemini key -> call times
resets = []  # emails a password reset was asked for
lock = threading.Lock()


def add_user(email, password, is_pro=False, referrals_count=0):
    users[email] = dict(id=str(uuid.uuid4()), email=email, password=password, is_pro=is_pro, referrals_count=referrals_count)
    return users[email]


for u in SEED['users']:
    add_user(**u)


def select(rows, query):
    """The PostgREST query parts the app uses: order=col.desc|asc, limit=n, select=a,b."""
    if 'order' in query:
        col, _, direction = query['order'][0].partition('.')
        rows = sorted(rows, key=lambda r: r[col], reverse=direction == 'desc')
    rows = rows[:int(query.get('limit', [len(rows)])[0])]
    cols = query.get('select', [','.join(rows[0]) if rows else ''])[0].split(',')
    return [{c: r[c] for c in cols} for r in rows]


class Handler(BaseHTTPRequestHandler):
    def answer(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header('Content-Type', 'application/json')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        url = urlparse(self.path)
        query = parse_qs(url.query)
        if self.headers.get('apikey') != ANON_KEY:
            return self.answer(401, {'message': 'Invalid API key'})
        table = url.path.removeprefix('/rest/v1/')
        with lock:
            if table == 'profiles':  # row-level security: only the token's own row
                email = tokens.get(self.headers.get('Authorization', '').removeprefix('Bearer '))
                rows = [{k: v for k, v in users[email].items() if k != 'password'}] if email else []
                return self.answer(200, select(rows, query))
        if table in ('announcements', 'app_versions'):
            return self.answer(200, select(SEED[table], query))
        self.answer(404, {})

    def do_POST(self):
        url = urlparse(self.path)
        query = parse_qs(url.query)
        body = json.loads(self.rfile.read(int(self.headers.get('Content-Length', 0))) or b'{}')
        if url.path.endswith(':generateContent'):
            return self.generate(query.get('key', [''])[0], body)
        if self.headers.get('apikey') != ANON_KEY:
            return self.answer(401, {'message': 'Invalid API key'})
        email, password = body.get('email', ''), body.get('password', '')
        with lock:
            if url.path == '/auth/v1/signup':
                if email in users:
                    return self.answer(422, {'code': 422, 'msg': 'User already registered'})
                if len(password) < 6:
                    return self.answer(422, {'code': 422, 'msg': 'Password should be at least 6 characters.'})
                user = add_user(email, password)
                return self.answer(200, {'id': user['id'], 'email': email})
            if url.path == '/auth/v1/token' and query.get('grant_type') == ['password']:
                user = users.get(email)
                if not user or user['password'] != password:
                    return self.answer(400, {'error': 'invalid_grant', 'error_description': 'Invalid login credentials'})
                token = secrets.token_hex(16)
                tokens[token] = email
                return self.answer(200, {'access_token': token, 'token_type': 'bearer', 'expires_in': 3600,
                                         'user': {'id': user['id'], 'email': email}})
            if url.path == '/auth/v1/recover':
                resets.append(email)
                return self.answer(200, {})
        self.answer(404, {})

    def generate(self, key, body):
        if not key.startswith('AIza'):
            return self.answer(400, {'error': {'code': 400, 'message': 'API key not valid. Please pass a valid API key.'}})
        now = time.time()
        with lock:
            calls = [t for t in key_calls.get(key, []) if now - t < 60]
            if len(calls) >= GEMINI_QUOTA_PER_MINUTE:
                return self.answer(429, {'error': {'code': 429, 'message': 'Resource has been exhausted (e.g. check quota).'}})
            key_calls[key] = calls + [now]
        parts = body['contents'][0]['parts']
        prompt = ' '.join(p['text'] for p in parts if 'text' in p)
        images = [p['inlineData'] for p in parts if 'inlineData' in p]
        described = ', '.join(f"a {len(base64.b64decode(i['data']))}-byte {i['mimeType']} image" for i in images) or 'no image'
        text = f'From {described}: {prompt.split(":")[0]}.'
        self.answer(200, {'candidates': [{'content': {'parts': [{'text': text}], 'role': 'model'}}]})


if __name__ == '__main__':
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 54321
    ThreadingHTTPServer(('127.0.0.1', port), Handler).serve_forever()
