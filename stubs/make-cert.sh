#!/usr/bin/env bash
# Stand-in for the app's servers, for tests and local runs; not the real services.
# Creates the stand-in's TLS key store and a trust store holding its certificate (password changeit):
#   bash stubs/make-cert.sh OUTDIR  ->  OUTDIR/stub-keystore.p12, OUTDIR/stub-truststore.p12, OUTDIR/stub-cert.pem
# Existing files are kept, so running it again changes nothing.
set -euo pipefail
out="${1:?usage: make-cert.sh OUTDIR}"
mkdir -p "$out"
ks="$out/stub-keystore.p12" ts="$out/stub-truststore.p12" pem="$out/stub-cert.pem"
if [ ! -f "$ks" ]; then
  rm -f "$ts" "$pem"
  keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stand-in \
    -ext SAN=dns:app.news.example,dns:auth.portal.example,dns:news-site.example,dns:updates.vendor.example,ip:127.0.0.1 \
    -storetype PKCS12 -keystore "$ks" -storepass changeit -keypass changeit
fi
[ -f "$pem" ] || keytool -exportcert -rfc -alias standin -keystore "$ks" -storepass changeit -file "$pem"
[ -f "$ts" ] || keytool -importcert -noprompt -alias standin -file "$pem" -storetype PKCS12 -keystore "$ts" -storepass changeit
