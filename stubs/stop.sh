#!/bin/bash
# Stops the stand-ins that stubs/start.sh started, by the pids it wrote in stubs/run/, and waits for them to end.
cd "$(dirname "$0")"
for name in device mosquitto service; do
  [ -f "run/$name.pid" ] || continue
  pid=$(cat "run/$name.pid")
  if kill "$pid" 2>/dev/null; then
    for _ in $(seq 1 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.1; done
    echo "stopped $name"
  fi
  rm -f "run/$name.pid"
done
