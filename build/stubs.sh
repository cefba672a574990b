#!/bin/bash
# Writes what the stand-in hosts need on this machine (stubs/): a key for the HTTPS stand-in, a
# trust store holding its certificate, and a hosts file pointing the code's fixed host names at it.
set -euo pipefail
out=target/stubs
address=${1:-127.0.0.1}
hosts=(downloads.example arquivos.launcher-update.example arquivos.redeexemplo.example files.launcher.example legal.example)
mkdir -p $out
{ echo "127.0.0.1 localhost"; for h in "${hosts[@]}"; do echo "$address $h"; done; } > $out/hosts
[ -f $out/truststore.p12 ] && exit 0
san=$(printf 'dns:%s,' "${hosts[@]}")
keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stand-in \
  -ext "SAN=${san%,}" -keystore $out/keystore.p12 -storetype PKCS12 -storepass standin -keypass standin -noprompt
keytool -exportcert -alias standin -keystore $out/keystore.p12 -storepass standin -file $out/standin.crt
keytool -importcert -alias standin -file $out/standin.crt -keystore $out/truststore.p12 -storetype PKCS12 \
  -storepass standin -noprompt
