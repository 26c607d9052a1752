#!/usr/bin/env python3
"""Stand-in for the app's SOAP web service (the two .asmx hosts the app names).

The real service can't be reached from here; this small replacement answers the four operations
that the app calls, from the parameters that it sends. The app reaches it through the JVM's
standard proxy setting (http.proxyHost / http.proxyPort pointed at this machine), so the host
names in the app stay as written. Credentials are taken as they come.

  DeviceGroup_Create               a new group id each call (the last one kept in STATE/group_id.txt)
  GetFirmwareLatestPublishInfo     ";LATEST;ID;...;|URL" for the family in DATA/catalogue.txt that
                                   holds publishID; nothing for an unknown id
  GetFirmwareIfNewVersionAvaible   the family's latest firmware file, base64, when publishID is
                                   older; nothing when it is the latest or unknown
  UploadAlertRecords               appends "tagMac alertRecords" to STATE/alert_records.txt and
                                   answers how many records it took

usage: soap_service.py [--port N] [--data DIR] [--state DIR]
Port 0 takes a free port; the first line printed is "listening on PORT".
"""
import argparse
import base64
import os
import threading
import xml.etree.ElementTree as ET
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from xml.sax.saxutils import escape

NAMESPACE = 'http://tempuri.org/'
HERE = os.path.dirname(os.path.abspath(__file__))
lock = threading.Lock()


def catalogue(data):
    """Families as (file, [publish ids, oldest first]); the last id is the latest."""
    families = []
    with open(os.path.join(data, 'catalogue.txt')) as f:
        for line in f:
            fields = line.split('#')[0].split()
            if len(fields) >= 3:
                families.append((fields[1], [int(i) for i in fields[2:]]))
    return families


def family_of(data, publish_id):
    for file, ids in catalogue(data):
        if publish_id in ids:
            return file, ids
    return None, None


def create_group(state):
    path = os.path.join(state, 'group_id.txt')
    with lock:
        last = int(open(path).read()) if os.path.exists(path) else 0
        with open(path, 'w') as f:
            f.write(str(last + 1))
    return str(last + 1)


def latest_publish_info(data, publish_id):
    file, ids = family_of(data, publish_id)
    if file is None:
        return ''
    return ';%d;%s;|http://firmware-service.example/firmware/%s' % (ids[-1], ';'.join(map(str, ids)), file)


def newer_firmware(data, publish_id):
    file, ids = family_of(data, publish_id)
    if file is None or publish_id == ids[-1]:
        return ''
    with open(os.path.join(data, file), 'rb') as f:
        return base64.b64encode(f.read()).decode('ascii')


def upload_records(state, mac, records):
    with lock, open(os.path.join(state, 'alert_records.txt'), 'a') as f:
        f.write('%s %s\n' % (mac, records))
    return str(records.count(';'))


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        body = self.rfile.read(int(self.headers.get('Content-Length', 0)))
        try:
            call = ET.fromstring(body).find('{http://schemas.xmlsoap.org/soap/envelope/}Body')[0]
            method = call.tag.split('}')[-1]
            args = {child.tag.split('}')[-1]: child.text or '' for child in call}
            data, state = self.server.data, self.server.state
            if method == 'DeviceGroup_Create':
                result = create_group(state)
            elif method == 'GetFirmwareLatestPublishInfo':
                result = latest_publish_info(data, int(args['publishID']))
            elif method == 'GetFirmwareIfNewVersionAvaible':
                result = newer_firmware(data, int(args['publishID']))
            elif method == 'UploadAlertRecords':
                result = upload_records(state, args['tagMac'], args['alertRecords'])
            else:
                raise ValueError('unknown operation ' + method)
        except Exception as e:
            self.answer(500, '<soap:Fault><faultcode>soap:Client</faultcode><faultstring>%s</faultstring>'
                             '</soap:Fault>' % escape(str(e)))
            return
        self.answer(200, '<%sResponse xmlns="%s"><%sResult>%s</%sResult></%sResponse>'
                    % (method, NAMESPACE, method, escape(result), method, method))

    def answer(self, status, inner):
        payload = ('<?xml version="1.0" encoding="utf-8"?><soap:Envelope '
                   'xmlns:soap="http://schemas.xmlsoap.org/soap/envelope/"><soap:Body>%s'
                   '</soap:Body></soap:Envelope>' % inner).encode('utf-8')
        self.send_response(status)
        self.send_header('Content-Type', 'text/xml; charset=utf-8')
        self.send_header('Content-Length', str(len(payload)))
        self.end_headers()
        self.wfile.write(payload)


def main():
    parser = argparse.ArgumentParser(description='Stand-in for the app\'s SOAP web service')
    parser.add_argument('--port', type=int, default=8089)
    parser.add_argument('--data', default=os.path.join(HERE, 'firmware'))
    parser.add_argument('--state', default=os.path.join(HERE, 'state'))
    options = parser.parse_args()
    os.makedirs(options.state, exist_ok=True)
    server = ThreadingHTTPServer(('127.0.0.1', options.port), Handler)
    server.data, server.state = options.data, options.state
    print('listening on %d' % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == '__main__':
    main()
