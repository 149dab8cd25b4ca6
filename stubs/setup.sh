#!/bin/bash
# Setup for the stand-ins: makes stubs/run/ with a throwaway certificate authority ("stand-in CA"),
# the server certificate (HTTPS service and mosquitto's TLS listener, one name list for all hosts),
# the JVM trust store stubs/run/truststore.jks (password changeit) holding that CA, and the live data
# file run/accounts.json copied from the seed stubs/accounts.json. Nothing here is committed.
set -euo pipefail
cd "$(dirname "$0")"
mkdir -p run/issued

NAMES="www.api-host.example www.vendor-portal.example api.devicehub.example www.devicehub.example
cognito-identity.us-west-2.amazonaws.com iot.us-west-2.amazonaws.com
example-ats.iot.us-west-2.amazonaws.com broker.hivemq.com localhost"
SAN="IP:127.0.0.1"
for n in $NAMES; do SAN="$SAN,DNS:$n"; done

if [ ! -f run/ca.pem ]; then
  openssl req -x509 -newkey rsa:2048 -nodes -sha256 -days 3650 \
    -keyout run/ca.key -out run/ca.pem -subj "/CN=smartswitch stand-in CA" \
    -addext "basicConstraints=critical,CA:TRUE" -addext "keyUsage=critical,keyCertSign,cRLSign" 2>/dev/null
fi

if [ ! -f run/server.pem ]; then
  openssl req -new -newkey rsa:2048 -nodes -keyout run/server.key -out run/server.csr \
    -subj "/CN=smartswitch stand-in server" 2>/dev/null
  printf 'subjectAltName=%s\nbasicConstraints=CA:FALSE\nextendedKeyUsage=serverAuth\n' "$SAN" > run/server.ext
  openssl x509 -req -in run/server.csr -CA run/ca.pem -CAkey run/ca.key -set_serial "0x$(openssl rand -hex 8)" \
    -days 3650 -sha256 -extfile run/server.ext -out run/server.pem 2>/dev/null
  rm -f run/server.csr run/server.ext
fi

if [ ! -f run/truststore.jks ]; then
  keytool -importcert -noprompt -storetype JKS -keystore run/truststore.jks -storepass changeit \
    -alias standin-ca -file run/ca.pem >/dev/null 2>&1
fi

[ -f run/accounts.json ] || cp accounts.json run/accounts.json
echo "stubs/run ready"
