#!/usr/bin/env bash
# Makes the cloud stand-in's self-signed localhost certificate (stubs/tls/key.pem, cert.pem) and a
# Java trust store for the tests' JVM (stubs/tls/truststore.p12, password changeit): the JDK's own
# certificates plus this one.
set -euo pipefail
dir="$(cd "$(dirname "$0")" && pwd)/tls"
[ -f "$dir/truststore.p12" ] && exit 0
mkdir -p "$dir"
openssl req -x509 -newkey rsa:2048 -nodes -days 825 -subj /CN=localhost \
  -addext "subjectAltName=DNS:localhost" -keyout "$dir/key.pem" -out "$dir/cert.pem" 2>/dev/null
cacerts="$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")/lib/security/cacerts"
keytool -importkeystore -noprompt -srckeystore "$cacerts" -srcstorepass changeit \
  -destkeystore "$dir/truststore.p12" -deststoretype PKCS12 -deststorepass changeit >/dev/null 2>&1
keytool -importcert -noprompt -alias localhost -file "$dir/cert.pem" \
  -keystore "$dir/truststore.p12" -storetype PKCS12 -storepass changeit >/dev/null 2>&1
