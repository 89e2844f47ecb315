"""Stand-in for the station API server: serves the stations of stations.json on localhost:8080."""
import json
import re
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path
from urllib.parse import parse_qs, urlparse

STATIONS = json.loads((Path(__file__).parent / 'stations.json').read_text())


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        self.route(r'/stations/([^/]+)/(structure|prices)')

    def do_POST(self):
        self.route(r'/stations/([^/]+)/columns/([^/]+)/ping')

    def route(self, pattern):
        url = urlparse(self.path)
        query = parse_qs(url.query)
        found = re.fullmatch(pattern, url.path)
        station = found and STATIONS.get(found[1])
        code, body = 404, None
        if station and query.get('apiKey') != [station['apiKey']]:
            code = 401
        elif station and self.command == 'GET':
            code, body = 200, station[found[2]]
        elif station:
            columns = [c for c in station['structure'] if str(c['columnId']) == found[2]]
            fuels = [str(p['productId']) for c in columns for p in c['products']]
            code = 200 if query.get('fuelId', [''])[0] in fuels else 404
        self.send_response(code)
        self.end_headers()
        self.wfile.write(json.dumps(body).encode())


if __name__ == '__main__':
    ThreadingHTTPServer(('localhost', 8080), Handler).serve_forever()
