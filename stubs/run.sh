#!/usr/bin/env bash
# Starts the stand-ins of stubs/ (licence server on 127.0.0.1:8443, NetEase web API on 127.0.0.1:443,
# which the test JVM reaches as music.163.com), runs the given command, stops them and returns the
# command's status. Their TLS key, the trust store and the hosts file are made under target/stubs.
set -u
here=$(cd "$(dirname "$0")" && pwd)
dir="$here/../target/stubs"
mkdir -p "$dir"
if [ ! -f "$dir/trust.jks" ]; then
  rm -f "$dir/server.p12"
  keytool -genkeypair -alias stub -keyalg EC -groupname secp256r1 -dname CN=localhost -validity 3650 \
    -ext "SAN=dns:music.163.com,dns:localhost,ip:127.0.0.1" \
    -keystore "$dir/server.p12" -storetype PKCS12 -storepass changeit >/dev/null 2>&1
  keytool -exportcert -rfc -alias stub -keystore "$dir/server.p12" -storepass changeit \
    -file "$dir/server.pem" >/dev/null 2>&1
  keytool -importcert -noprompt -alias stub -file "$dir/server.pem" -keystore "$dir/trust.jks" \
    -storepass changeit >/dev/null 2>&1
fi
printf '127.0.0.1 music.163.com\n127.0.0.1 localhost\n' > "$dir/hosts"
tls=(-Djavax.net.ssl.keyStore="$dir/server.p12" -Djavax.net.ssl.keyStorePassword=changeit)
java "${tls[@]}" "$here/LicenseServer.java" 8443 & license=$!
java "${tls[@]}" "$here/MusicApiServer.java" "$here/songs.txt" 443 & music=$!
for _ in $(seq 1 120); do
  { exec 3<>/dev/tcp/127.0.0.1/8443 && exec 4<>/dev/tcp/127.0.0.1/443; } 2>/dev/null && break
  sleep 0.5
done
exec 3>&- 4>&-
"$@"
status=$?
kill "$license" "$music" 2>/dev/null
wait "$license" "$music" 2>/dev/null
exit $status
