#!/bin/bash
# Starts the stand-ins of stubs/ in the background, each once (a second run leaves running ones alone),
# and waits until they answer: the HTTPS account + AWS service (service.py, 127.0.0.1:443), mosquitto
# (127.0.0.1:1883 plain, 127.0.0.1:8883 TLS) and, when present, the device stand-in stubs/device.py.
# Runs setup.sh first when its certificates are missing. Logs and pid files go to stubs/run/; stop.sh stops them.
set -euo pipefail
cd "$(dirname "$0")"
PY=/usr/bin/python3
[ -f run/truststore.jks ] && [ -f run/server.pem ] && [ -f run/accounts.json ] || ./setup.sh

answers() {  # host port
  (exec 3<>"/dev/tcp/$1/$2") 2>/dev/null
}

running() {  # name
  [ -f "run/$1.pid" ] && kill -0 "$(cat "run/$1.pid")" 2>/dev/null
}

start() {  # name command...
  local name=$1; shift
  if running "$name"; then return; fi
  nohup "$@" >"run/$name.log" 2>&1 </dev/null &
  echo $! >"run/$name.pid"
}

wait_port() {  # name host port
  for _ in $(seq 1 100); do
    answers "$2" "$3" && return 0
    running "$1" || { echo "$1 stopped; see stubs/run/$1.log" >&2; tail -5 "run/$1.log" >&2; return 1; }
    sleep 0.1
  done
  echo "$1 does not answer on $2:$3" >&2; return 1
}

answers 127.0.0.1 443 || start service "$PY" service.py
answers 127.0.0.1 1883 || start mosquitto /usr/sbin/mosquitto -c mosquitto.conf
wait_port service 127.0.0.1 443
wait_port mosquitto 127.0.0.1 1883
wait_port mosquitto 127.0.0.1 8883

if [ -f device.py ]; then
  start device "$PY" device.py
  sleep 1
  running device || { echo "device stand-in stopped; see stubs/run/device.log" >&2; tail -5 run/device.log >&2; exit 1; }
fi
echo "stand-ins running (logs in stubs/run/)"
