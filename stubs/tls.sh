#!/usr/bin/env bash
# Makes, at run time, what points the stand-in servers' host names at this machine: a
# self-signed certificate for those names (key.pem, cert.pem, server.p12), a trust store that
# holds it (trust.p12), and a hosts file for the JVM (jdk.net.hosts.file). No key is committed.
# Usage: tls.sh <folder>
set -euo pipefail
dir=$1
[ -f "$dir/trust.p12" ] && exit 0
mkdir -p "$dir"
names="route.example route-api.example caldav.icloud.com"
san=$(printf 'DNS:%s,' $names)
openssl req -x509 -newkey rsa:2048 -nodes -days 30 -subj "/CN=stand-in" \
  -addext "subjectAltName=${san%,}" -keyout "$dir/key.pem" -out "$dir/cert.pem" 2>/dev/null
openssl pkcs12 -export -in "$dir/cert.pem" -inkey "$dir/key.pem" -name stand-in \
  -out "$dir/server.p12" -passout pass:stand-in
keytool -importcert -noprompt -alias stand-in -file "$dir/cert.pem" \
  -keystore "$dir/trust.p12" -storetype PKCS12 -storepass stand-in >/dev/null 2>&1
cat > "$dir/hosts" <<HOSTS
127.0.0.1 localhost
127.0.0.2 route.example route-api.example
127.0.0.3 caldav.icloud.com
HOSTS
