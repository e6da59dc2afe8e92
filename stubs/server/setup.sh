#!/usr/bin/env bash
# Plumbing for the stand-in servers (stubs/server), used by the tests and the start command.
# Writes into the folder $1 (the build passes target/stubs):
#   hosts          every host the app names -> 127.0.0.1, for -Djdk.net.hosts.file
#   keystore.p12   a self-signed certificate for all those names, presented by the stand-ins
#   truststore.p12 that certificate alone, for -Djavax.net.ssl.trustStore
#   stubs.crt      the same certificate in PEM (curl --cacert)
# Password of both stores: changeit. Idempotent: an existing keystore is kept.
set -euo pipefail
out="${1:?usage: setup.sh <output folder>}"
pass=changeit
names=(www.priredex.net www.fanwiki.example www.appdata.example images.fanwiki-cdn.example
       images.media-cdn.example api.groq.com api.cerebras.ai generativelanguage.googleapis.com)
mkdir -p "$out"

{ echo "127.0.0.1 localhost"; for n in "${names[@]}"; do echo "127.0.0.1 $n"; done; } > "$out/hosts"

if [ ! -f "$out/keystore.p12" ]; then
  rm -f "$out/truststore.p12" "$out/stubs.crt"
  san=$(printf 'dns:%s,' "${names[@]}")ip:127.0.0.1
  keytool -genkeypair -alias stubs -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=www.priredex.net" \
    -ext "SAN=$san" -keystore "$out/keystore.p12" -storetype PKCS12 -storepass "$pass" -keypass "$pass" >/dev/null 2>&1
fi
if [ ! -f "$out/truststore.p12" ]; then
  keytool -exportcert -rfc -alias stubs -keystore "$out/keystore.p12" -storepass "$pass" -file "$out/stubs.crt" >/dev/null 2>&1
  # Stored without encryption or MAC, so the JVM reads it with or without -Djavax.net.ssl.trustStorePassword.
  keytool -importcert -noprompt -alias stubs -file "$out/stubs.crt" -keystore "$out/truststore.p12" \
    -storetype PKCS12 -storepass "$pass" -J-Dkeystore.pkcs12.certProtectionAlgorithm=NONE \
    -J-Dkeystore.pkcs12.macAlgorithm=NONE >/dev/null 2>&1
fi
