# Stand-in for the vendor's account and sharing service (www.api-host.example, www.vendor-portal.example,
# api.devicehub.example, www.devicehub.example: /utils/ss*.aspx, one text line per reply) and for the two
# AWS services AWSService calls (Cognito identity: GetId, GetCredentialsForIdentity; IoT:
# CreateKeysAndCertificate, AttachPrincipalPolicy). HTTPS on 127.0.0.1:443, dispatched on the Host header.
# Not the real services: accounts and pending shares live in stubs/run/accounts.json (seeded from
# stubs/accounts.json); Cognito hands out made-up credentials; IoT issues a real client certificate signed
# by the stand-in CA of stubs/run (the one mosquitto's port 8883 trusts). No request signature is checked.
# Run: /usr/bin/python3 stubs/service.py   (after stubs/setup.sh; start.sh does both)
import json
import os
import secrets
import ssl
import subprocess
import sys
import threading
import time
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
RUN = os.path.join(HERE, "run")
DATA = os.environ.get("STANDIN_DATA", os.path.join(RUN, "accounts.json"))
ACCOUNT_HOSTS = {"www.api-host.example", "www.vendor-portal.example",
                 "api.devicehub.example", "www.devicehub.example"}
COGNITO_HOST = "cognito-identity.us-west-2.amazonaws.com"
IOT_HOST = "iot.us-west-2.amazonaws.com"
ACCOUNT_NUMBER = "000000000000"
lock = threading.Lock()


# ---- data file ----

def load():
    with open(DATA) as f:
        return json.load(f)


def save(data):
    tmp = DATA + ".tmp"
    with open(tmp, "w") as f:
        json.dump(data, f, indent=2)
    os.replace(tmp, DATA)


def by_email(data, email):
    for a in data["accounts"]:
        if a["email"].lower() == email.strip().lower():
            return a
    return None


def device_of(record):
    # An offer record is "X0" + device|@OFF|@ON|@|@owner|@timer|@rest (comparte.java).
    return record[2:].split("|@")[0] if record.startswith("X") else ""


# ---- account and sharing service: one text line per call ----

def login(data, q):
    a = by_email(data, q.get("email", ""))
    return a["id"] if a and a["clave"] == q.get("clave") else "NO"


def create_account(data, q):
    email = q.get("email", "").strip()
    if not email or not q.get("clave") or by_email(data, email):
        return "NO"
    new_id = str(max([int(a["id"]) for a in data["accounts"]] + [10000000]) + 1)  # 8 characters
    data["accounts"].append({"id": new_id, "email": email, "clave": q["clave"]})
    save(data)
    return new_id


def new_password(data, q):
    a = by_email(data, q.get("email", ""))
    if not a:
        return "NO"
    # The real service mails the new password; here it is written to the data file for whoever needs it.
    a["clave"] = "%06d" % secrets.randbelow(1000000)
    save(data)
    return "OK"


def add_share(data, q):
    datos, email, borra = q.get("datos", ""), q.get("email", ""), q.get("borra", "0")
    if borra == "1":
        # comparte sends the target's email; cuscompa sends account ids (datos and email) and no device.
        target = by_email(data, email)
        ids = {datos, email} | ({target["id"]} if target else set())
        kept = [o for o in data["offers"]
                if not (o["to"] in ids and (not datos.startswith("X") or device_of(o["record"]) == device_of(datos)))]
        dropped = len(kept) != len(data["offers"])
        data["offers"] = kept
        save(data)
        return "OK" if dropped else "NO"
    target = by_email(data, email)
    if not target:
        return "NO"
    for o in data["offers"]:
        if o["to"] == target["id"] and device_of(o["record"]) == device_of(datos):
            return "YA"
    owner = datos.split("|@")[4] if datos.count("|@") >= 4 else ""
    if owner != target["id"]:  # the app refuses a share with oneself on seeing its own id
        data["offers"].append({"to": target["id"], "email": target["email"], "record": datos})
        save(data)
    return target["id"]


def test_share(data, q):
    # aceptar reads the offer once and keeps it (COMPA1); neither of its buttons tells the server,
    # so reading hands the offer over and removes it.
    who = q.get("datos", "")
    for o in data["offers"]:
        if o["to"] == who:
            data["offers"].remove(o)
            save(data)
            return o["record"]
    return "NO"


PAGES = {"/utils/ssLoguin.aspx": login, "/utils/ssCrearCuenta.aspx": create_account,
         "/utils/ssRecuClave.aspx": new_password, "/utils/ssaddShare.aspx": add_share,
         "/utils/ssTestShare.aspx": test_share}


# ---- AWS: Cognito identity ----

def cognito(target, body):
    if target == "AWSCognitoIdentityService.GetId":
        pool = body.get("IdentityPoolId", "")
        if ":" not in pool:
            return 400, {"__type": "InvalidParameterException", "message": "bad IdentityPoolId"}
        return 200, {"IdentityId": pool.split(":")[0] + ":" + str(uuid.uuid4())}
    if target == "AWSCognitoIdentityService.GetCredentialsForIdentity":
        if not body.get("IdentityId"):
            return 400, {"__type": "InvalidParameterException", "message": "IdentityId missing"}
        return 200, {"IdentityId": body["IdentityId"], "Credentials": {
            "AccessKeyId": "ASIA" + secrets.token_hex(8).upper(),
            "SecretKey": secrets.token_urlsafe(30),
            "SessionToken": secrets.token_urlsafe(60),
            "Expiration": int(time.time()) + 3600}}
    return 400, {"__type": "UnknownOperationException", "message": target}


# ---- AWS: IoT certificates ----

def openssl(*args, data=None):
    return subprocess.run(["openssl", *args], input=data, capture_output=True, check=True).stdout


def create_keys_and_certificate():
    key = openssl("genrsa", "-traditional", "2048")  # "BEGIN RSA PRIVATE KEY", as AWS returns it
    public = openssl("rsa", "-pubout", data=key)
    csr = openssl("req", "-new", "-key", "/dev/stdin", "-subj", "/CN=AWS IoT Certificate", data=key)
    pem = openssl("x509", "-req", "-CA", os.path.join(RUN, "ca.pem"), "-CAkey", os.path.join(RUN, "ca.key"),
                  "-set_serial", "0x" + secrets.token_hex(8), "-days", "3650", "-sha256", data=csr)
    der = openssl("x509", "-outform", "DER", data=pem)
    cert_id = openssl("dgst", "-sha256", "-r", data=der).split()[0].decode()
    with open(os.path.join(RUN, "issued", cert_id + ".pem"), "wb") as f:
        f.write(pem)
    return {"certificateArn": "arn:aws:iot:us-west-2:%s:cert/%s" % (ACCOUNT_NUMBER, cert_id),
            "certificateId": cert_id, "certificatePem": pem.decode(),
            "keyPair": {"PublicKey": public.decode(), "PrivateKey": key.decode()}}


def iot(method, path, query, headers):
    if method == "POST" and path == "/keys-and-certificate":
        return 200, create_keys_and_certificate()  # active at once, whatever setAsActive says
    if method == "PUT" and path.startswith("/principal-policies/"):
        principal = headers.get("x-amzn-iot-principal", "")
        cert_id = principal.rsplit("/", 1)[-1]
        if not os.path.exists(os.path.join(RUN, "issued", cert_id + ".pem")):
            return 404, {"message": "unknown principal " + principal}
        policy = unquote(path[len("/principal-policies/"):])
        with open(os.path.join(RUN, "issued", cert_id + ".policies"), "a") as f:
            f.write(policy + "\n")
        return 200, None
    return 404, {"message": "no such operation " + method + " " + path}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def reply(self, status, body, ctype):
        raw = body.encode() if isinstance(body, str) else body
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(raw)))
        self.end_headers()
        self.wfile.write(raw)

    def reply_json(self, status, obj, ctype):
        if status >= 400:
            self.send_response(status)
            self.send_header("x-amzn-ErrorType", obj.get("__type", "ResourceNotFoundException"))
            raw = json.dumps(obj).encode()
            self.send_header("Content-Type", ctype)
            self.send_header("Content-Length", str(len(raw)))
            self.end_headers()
            self.wfile.write(raw)
        else:
            self.reply(status, "" if obj is None else json.dumps(obj), ctype)

    def handle_any(self):
        host = (self.headers.get("Host") or "").split(":")[0].lower()
        url = urlsplit(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        length = int(self.headers.get("Content-Length") or 0)
        body = self.rfile.read(length) if length else b""
        if host in ACCOUNT_HOSTS and url.path in PAGES and self.command in ("GET", "POST"):
            if self.command == "POST":  # a form body (ingreso's login) carries the same fields
                query.update({k: v[0] for k, v in parse_qs(body.decode(), keep_blank_values=True).items()})
            with lock:
                answer = PAGES[url.path](load(), query)
            self.reply(200, answer, "text/plain; charset=utf-8")
        elif host == COGNITO_HOST and self.command == "POST":
            status, obj = cognito(self.headers.get("X-Amz-Target", ""), json.loads(body or b"{}"))
            self.reply_json(status, obj, "application/x-amz-json-1.1")
        elif host == IOT_HOST:
            status, obj = iot(self.command, url.path, query, {k.lower(): v for k, v in self.headers.items()})
            self.reply_json(status, obj, "application/json")
        else:
            self.reply(404, "not here\n", "text/plain")

    do_GET = do_POST = do_PUT = handle_any


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 443
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(os.path.join(RUN, "server.pem"), os.path.join(RUN, "server.key"))
    server.socket = ctx.wrap_socket(server.socket, server_side=True, do_handshake_on_connect=False)
    print("stand-in service on https://127.0.0.1:%d" % port, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
