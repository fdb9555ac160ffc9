#!/usr/bin/env bash
# The run's settings for the stand-in site: a hosts file that maps the site's names (and the name
# that SafetyManager.isInternetAvailable looks up) to this machine, and a key pair for the site
# whose certificate the JVM trusts.
set -euo pipefail
cd "$(dirname "$0")/.."
d=target/site
names=(soundcloud.com m.soundcloud.com w.soundcloud.com api-v2.soundcloud.com i1.sndcdn.com cf-hls-media.sndcdn.com google.com localhost)
mkdir -p "$d"
printf '127.0.0.1 %s\n' "${names[@]}" > "$d/hosts"
[ -f "$d/trust.jks" ] && exit 0
san=$(printf 'dns:%s,' "${names[@]}")
keytool -genkeypair -keystore "$d/site.jks" -storepass changeit -keypass changeit -alias site \
  -keyalg RSA -keysize 2048 -validity 30 -dname CN=soundcloud.com -ext "san=${san%,}" >/dev/null 2>&1
keytool -exportcert -keystore "$d/site.jks" -storepass changeit -alias site -file "$d/site.crt" >/dev/null 2>&1
keytool -importcert -noprompt -keystore "$d/trust.jks" -storepass changeit -alias site -file "$d/site.crt" >/dev/null 2>&1
