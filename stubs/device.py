#!/usr/bin/python3
# Stand-in for the smart switch devices themselves (the vendor's cvONOFF firmware), not a rebuild of them.
# One process plays every device listed in stubs/devices.json:
#  - MQTT: one client on the broker (127.0.0.1:1883 by default; Debian mosquitto, whose TLS listener on 8883
#    for the app shares the topics) subscribed to cvONOFF/+/+/cmd; each configured device answers what is
#    published on cvONOFF/<owner>/<device>/cmd on cvONOFF/<owner>/<device>/est, in the formats the app parses
#    (mBase, AWSService, baseTimer, luna, basecompa).
#  - HTTP on <device address>:80 for the local-network paths (/exist, /get, /cmd), and on the "access point"
#    gateway address of a device not yet set up for its setup call (/cfh).
# The data file stubs/devices.json is the seed; it is copied to stubs/run/devices.json at start (and again on
# SIGHUP) and every change is written there, so a restart starts from the seed again.
# Run: /usr/bin/python3 stubs/device.py [--broker HOST:PORT] [--http-port N] [--keep]
import argparse
import datetime
import json
import math
import os
import shutil
import signal
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

import paho.mqtt.client as mqtt

HERE = os.path.dirname(os.path.abspath(__file__))
lock = threading.RLock()
data = {}
opts = None
client = None


def log(*a):
    print(time.strftime("%H:%M:%S"), *a, flush=True)


# ---- data file ----

def load_seed():
    global data
    with lock:
        os.makedirs(os.path.dirname(opts.data), exist_ok=True)
        if not (opts.keep and os.path.exists(opts.data)):
            shutil.copyfile(opts.seed, opts.data)
        with open(opts.data) as f:
            data = json.load(f)
        for d in data["devices"]:
            d.setdefault("timers", [])
            d.setdefault("shares", [])
            d.setdefault("config", {})
            d.setdefault("log", [])
            if not d.get("changed"):
                d["changed"] = now_ts()
        save()


def save():
    tmp = opts.data + ".tmp"
    with open(tmp, "w") as f:
        json.dump(data, f, indent=2)
    os.replace(tmp, opts.data)


def device(dev_id):
    for d in data["devices"]:
        if d["id"] == dev_id:
            return d
    return None


def now_ts():
    return time.strftime("%Y%m%d%H%M%S")


# ---- formats ----

def kind(d):
    return d["id"][3:5]


def reading(d):
    # 7 characters after "@" (mBase reads msm.substring(17, 24)): the dimmer level for kind TM, else the
    # sensor reading when an auxiliary sensor is configured ("----.--" when it gives none).
    if kind(d) == "TM":
        return "%7d" % int(d.get("level") or 0)
    if str(d["config"].get("aux", "0")) not in ("", "0"):
        v = d.get("reading")
        return "----.--" if v is None else ("%7.2f" % float(v))[-7:]
    return None


def log_entry(on, modo, account):
    # 16 characters (AWSService.notififyBar, history): 4 hex = on/off bit 15, source bits 13-11 (0 button,
    # 1 app, 2 timers, 3 external input, 4 pulse time), year-2000 bits 10-4, month bits 3-0; 4 hex = day
    # bits 15-11, hour bits 10-6, minute bits 5-0; then the 8-character account id that switched it, or
    # "00000000".
    t = time.localtime()
    w1 = (int(on) << 15) | ((modo & 7) << 11) | (((t.tm_year - 2000) & 0x7F) << 4) | t.tm_mon
    w2 = (t.tm_mday << 11) | (t.tm_hour << 6) | t.tm_min
    acc = account if account and len(account) == 8 else "00000000"
    return "%04X%04X%s" % (w1, w2, acc)


def state_message(d, entry=None):
    # "0"/"1" + 14-digit time of the last change + timers flag (16 characters), then "@" + 7 characters when
    # the device has a level or reading (24), then, for the message that answers a switch, the log suffix
    # AWSService splits off: "Y" + the 16-character entry. Each entry goes out once, in this one-entry form
    # (AWSService also reads a two-entry form, "Y" + entry + "Y" + entry, acknowledged with "Y"; not used).
    flag = "1" if any(t[:1] == "1" for t in d["timers"]) else "0"
    m = "%d%s%s" % (d["state"], d["changed"], flag)
    r = reading(d)
    if r is not None:
        m += "@" + r
    if entry:
        m += "Y" + entry
    return m


def est_topic(d):
    return "cvONOFF/%s/%s/est" % (d["owner"], d["id"])


def publish(d, payload):
    if d.get("owner"):
        log("->", est_topic(d), payload)
        client.publish(est_topic(d), payload, qos=0)


def switch(d, on, modo, account, level=None):
    # Switches a device; a change of on/off makes a log entry (kept in the device's last 100), returned.
    on = 1 if on else 0
    entry = None
    if level is not None and kind(d) == "TM":
        d["level"] = max(0, min(100, level))
    if d["state"] != on:
        d["state"] = on
        d["changed"] = now_ts()
        entry = log_entry(on, modo, account)
        d["log"] = (d["log"] + [entry])[-100:]
    save()
    return entry


# ---- sun and moon (luna's P reply) ----

def sun_times(lat, lon, tz, day):
    # NOAA approximation; returns sunrise, sunset as "HH:MM:SS" local (tz hours), "00:00:00" with no sunrise.
    n = day.timetuple().tm_yday
    g = 2 * math.pi / 365 * (n - 1)
    eq = 229.18 * (0.000075 + 0.001868 * math.cos(g) - 0.032077 * math.sin(g)
                   - 0.014615 * math.cos(2 * g) - 0.040849 * math.sin(2 * g))
    decl = (0.006918 - 0.399912 * math.cos(g) + 0.070257 * math.sin(g) - 0.006758 * math.cos(2 * g)
            + 0.000907 * math.sin(2 * g) - 0.002697 * math.cos(3 * g) + 0.00148 * math.sin(3 * g))
    la = math.radians(lat)
    x = math.cos(math.radians(90.833)) / (math.cos(la) * math.cos(decl)) - math.tan(la) * math.tan(decl)
    if x < -1 or x > 1:
        return "00:00:00", "00:00:00"
    ha = math.degrees(math.acos(x))

    def fmt(minutes_utc):
        s = int(round((minutes_utc + tz * 60) * 60)) % 86400
        return "%02d:%02d:%02d" % (s // 3600, s % 3600 // 60, s % 60)
    return fmt(720 - 4 * (lon + ha) - eq), fmt(720 - 4 * (lon - ha) - eq)


def moon_phase(when):
    # 01..30 through the synodic month from the new moon of 2000-01-06 18:14 UTC (drawables moon01..moon30).
    ref = datetime.datetime(2000, 1, 6, 18, 14, tzinfo=datetime.timezone.utc)
    age = ((when - ref).total_seconds() / 86400.0) % 29.530588853
    return min(30, int(age / 29.530588853 * 30) + 1)


def info_message(d):
    # luna: data.substring(2) = "HH:MM:SS - HH:MM:SS - " + moon(2) + update flag(1) + decimal version whose
    # hex digits are MMmmpp + two-digit type (01 switch, 02 dimmer, 05 consumption meter).
    cfg = d["config"]
    tz = float(cfg.get("tz", d.get("tz", 0)) or 0)
    rise, sset = sun_times(float(d.get("lat", 0)), float(d.get("lon", 0)), tz, datetime.date.today())
    moon = moon_phase(datetime.datetime.now(datetime.timezone.utc))
    ver = int(d["firmware"].replace(".", "") + "%02d" % int(d.get("type", 1)), 16)
    return "P5%s - %s - %02d%s%d" % (rise, sset, moon, "1" if d.get("update") else "0", ver)


# ---- MQTT ----

def parse_switch(p):
    # "0"/"1" [+ level "%2d"] + 14-digit time [+ 8-character account]  (customListAdapter, scenes, widget)
    on = p[0] == "1"
    rest = p[1:]
    account = ""
    if len(rest) >= 22 and rest[-22:-8].isdigit():
        account, rest = rest[-8:], rest[:-22]
    elif len(rest) >= 14 and rest[-14:].isdigit():
        rest = rest[:-14]
    level = int(rest) if rest.strip().isdigit() else None
    return on, level, account


def on_message(cl, userdata, msg):
    try:
        parts = msg.topic.split("/")
        p = msg.payload.decode("latin-1")
        if len(parts) != 4 or not p:
            return
        with lock:
            d = device(parts[2])
            if d is None or not d.get("owner") or d["owner"] != parts[1]:
                log("<- (no such device here)", msg.topic, p)
                return
            log("<-", msg.topic, p)
            handle(d, p)
    except Exception as e:
        log("error", msg.topic, repr(e))


def handle(d, p):
    c = p[0]
    if c == "8":                                     # state query
        publish(d, state_message(d))
    elif c in "01":                                  # switch (dimmer: with level)
        on, level, account = parse_switch(p)
        publish(d, state_message(d, switch(d, on, 1, account, level)))
    elif p == "Y":                                   # acknowledgement of a two-entry log: nothing kept
        pass
    elif c == "W":                                   # list timer slot NN ("W" + NN alone: no more)
        n = int(p[1:3])
        rec = d["timers"][n] if n < len(d["timers"]) else ""
        publish(d, "W%02d%s" % (n, rec))
    elif c == "X":                                   # store timer record in slot NN (slots stay contiguous)
        n, rec = int(p[1:3]), p[3:]
        if n < len(d["timers"]):
            d["timers"][n] = rec
        else:
            d["timers"].append(rec)
        save()
        publish(d, state_message(d))
    elif c == "A":                                   # delete slot NN; later slots move down
        n = int(p[1:3])
        if n < len(d["timers"]):
            del d["timers"][n]
            save()
        publish(d, state_message(d))
    elif c == "N":                                   # N + NN + kind byte in decimal (custTimer): 0x10 = on
        n, t = int(p[1:3]), int(p[3:])
        if n < len(d["timers"]):
            d["timers"][n] = "%02X" % t + d["timers"][n][2:]
            save()
        publish(d, state_message(d))
    elif p.startswith("Q2"):                         # share offered: Q2 + account + "|:" + email
        acc, _, email = p[2:].partition("|:")
        for s in d["shares"]:
            if s["account"] == acc:
                s["email"] = email
                break
        else:
            d["shares"].append({"account": acc, "email": email, "accepted": False})
        save()
    elif p.startswith("Q3"):                         # share dropped: Q3 + account
        d["shares"] = [s for s in d["shares"] if s["account"] != p[2:]]
        save()
    elif p.startswith("Q4"):                         # list shares: "QQ" + (account|:email|:0/1|#)*
        publish(d, "QQ" + "".join("%s|:%s|:%d|#" % (s["account"], s["email"], 1 if s["accepted"] else 0)
                                  for s in d["shares"]))
    elif p.startswith("Q5"):                         # device information
        publish(d, info_message(d))
    elif p.startswith("Q7"):                         # share accepted: Q7 + account
        for s in d["shares"]:
            if s["account"] == p[2:]:
                s["accepted"] = True
        save()
    elif c == "Z":                                   # config08/09: aux|:mode|:tz|:seconds|:button|:icon|:name|:id
        f = p[1:].split("|:", 7)
        if len(f) == 8 and f[7] == d["id"]:
            cfg = d["config"]
            cfg.update({"aux": f[0], "mode": f[1], "tz": f[2], "seconds": f[3], "button": f[4]})
            if f[5].strip().isdigit():
                d["icon"] = int(f[5])
            d["name"] = f[6]
            save()
    elif p == "F":                                   # firmware update, when one is offered
        if d.get("update"):
            d["firmware"], d["update"] = d["update"], None
            save()
        publish(d, state_message(d))
    else:
        log("ignored", d["id"], p)


def announce():
    # Each set-up device tells its state when it comes (back) on line.
    with lock:
        for d in data["devices"]:
            if d.get("owner"):
                publish(d, state_message(d))


def on_connect(cl, userdata, flags, rc, *rest):
    log("mqtt connected rc=%s" % rc)
    cl.subscribe("cvONOFF/+/+/cmd", qos=0)
    announce()


def start_mqtt():
    global client
    host, _, port = opts.broker.partition(":")
    cid = "cvONOFF-devices-%d" % os.getpid()
    if hasattr(mqtt, "CallbackAPIVersion"):
        client = mqtt.Client(mqtt.CallbackAPIVersion.VERSION1, client_id=cid, clean_session=True)
    else:
        client = mqtt.Client(client_id=cid, clean_session=True)
    client.on_connect = on_connect
    client.on_message = on_message
    client.reconnect_delay_set(1, 5)
    client.connect_async(host, int(port or 1883), keepalive=30)
    client.loop_start()


# ---- HTTP ----

class Handler(BaseHTTPRequestHandler):
    dev_id = None          # set per server
    ap = False             # True: the access point of a device not set up yet

    def reply(self, code, text):
        body = (text + "\n").encode()
        self.send_response(code)
        self.send_header("Content-Type", "text/plain")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        u = urlsplit(self.path)
        q = {k: v[0] for k, v in parse_qs(u.query, keep_blank_values=True).items()}
        if self.command == "POST":
            n = int(self.headers.get("Content-Length") or 0)
            q.update({k: v[0] for k, v in parse_qs(self.rfile.read(n).decode(), keep_blank_values=True).items()})
        with lock:
            d = device(self.dev_id)
            if d is None:
                return self.reply(404, "")
            if self.ap:
                if u.path == "/cfh":
                    return self.reply(200, setup(d, q))
                return self.reply(404, "")
            if not d.get("owner"):                   # not on the home network before setup
                return self.reply(404, "")
            if u.path == "/exist":
                return self.reply(200, d["id"])
            if u.path == "/get":
                return self.reply(200, "ON" if d["state"] else "OFF")
            if u.path == "/cmd" and q.get("state") in ("on", "off"):
                publish(d, state_message(d, switch(d, q["state"] == "on", 1, q.get("origen", ""))))
                return self.reply(200, "ON" if d["state"] else "OFF")
        self.reply(404, "")

    do_POST = do_GET

    def log_message(self, fmt, *a):
        log("http", self.server.server_address[0], fmt % a)


def setup(d, q):
    # config06: p1 name, p2 Wi-Fi SSID, p3 password, p4 external input, p5 start state, p6 time zone hours,
    # p7 account id, p8 latitude, p9 longitude. The device joins account p7.
    acc, ssid = q.get("p7", ""), q.get("p2", "")
    if not acc or not ssid:
        return "NO"
    if d.get("owner") != acc:
        d["shares"] = []
    d["owner"] = acc
    if q.get("p1"):
        d["name"] = q["p1"]
    cfg = d["config"]
    cfg.update({"wifi": ssid, "password": q.get("p3", ""), "button": q.get("p4", ""), "mode": q.get("p5", "")})
    for key, p in (("tz", "p6"), ("lat", "p8"), ("lon", "p9")):
        try:
            v = float(q.get(p, ""))
            if key == "tz":
                cfg["tz"] = v
            else:
                d[key] = v
        except ValueError:
            pass
    save()
    log("setup", d["id"], "joined", acc)
    publish(d, state_message(d))
    return "OK"


def start_http():
    servers = []
    for d in data["devices"]:
        for addr, ap in ((d.get("address"), False), (d.get("ap_address"), True)):
            if not addr:
                continue
            h = type("H", (Handler,), {"dev_id": d["id"], "ap": ap})
            try:
                s = ThreadingHTTPServer((addr, opts.http_port), h)
            except OSError as e:
                sys.exit("device.py: cannot listen on %s:%d (%s)" % (addr, opts.http_port, e))
            s.daemon_threads = True
            threading.Thread(target=s.serve_forever, daemon=True).start()
            servers.append(s)
            log("http", "%s:%d" % (addr, opts.http_port), d["id"], "(access point)" if ap else "")
    return servers


def main():
    global opts
    ap = argparse.ArgumentParser(description="Stand-in smart switch devices (MQTT + local HTTP).")
    ap.add_argument("--seed", default=os.path.join(HERE, "devices.json"))
    ap.add_argument("--data", default=os.path.join(HERE, "run", "devices.json"))
    ap.add_argument("--broker", default="127.0.0.1:1883")
    ap.add_argument("--http-port", type=int, default=80)
    ap.add_argument("--keep", action="store_true", help="keep the runtime copy instead of copying the seed")
    opts = ap.parse_args()
    load_seed()
    start_http()
    start_mqtt()

    def reset(*_):
        log("SIGHUP: back to the seed")
        keep, opts.keep = opts.keep, False
        load_seed()
        opts.keep = keep
        announce()
    signal.signal(signal.SIGHUP, reset)
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    try:
        while True:
            time.sleep(3600)
    finally:
        client.disconnect()
        time.sleep(0.1)                  # let the DISCONNECT go out, then leave without waiting for threads
        os._exit(0)


if __name__ == "__main__":
    main()
