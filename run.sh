#!/usr/bin/env bash
# Build THJava, start the local stand-in server (stubs/) and run the MIDlet in MicroEmulator 2.0.4.
# Settings (environment variables):
#   PROXY_PORT=18080   stand-in HTTP proxy port (the MIDlet's HTTP goes through http.proxyHost=127.0.0.1)
#   SITE_PORT=18081    stand-in web-site port
#   HTTPS_PORT=18082   the same web site over HTTPS (0 = off)
#   WIPE_RMS=0         1 = delete the emulator's RecordStores first (a clean start)
#   RMS=file           "memory" = keep RecordStores in memory only (nothing is kept after the run)
#   EMU_HOME=target/emu-home   the emulator's user.home: RecordStores are in $EMU_HOME/.microemulator/suite-*/
#   BUILD=1            0 = skip "mvn package"
#   DEVICE=org/microemu/device/default/thjava.xml   the emulated phone (stubs/device)
#   ME_ARGS=           extra MicroEmulator arguments
#   ME_CP=             more classpath for MicroEmulator (e.g. another device jar)
#   XVFB=auto          without $DISPLAY, start Xvfb on :${XVFB_DISPLAY:-99} (needs Debian's xvfb)
set -eu
cd "$(dirname "$0")"
PROXY_PORT=${PROXY_PORT:-18080}; SITE_PORT=${SITE_PORT:-18081}; HTTPS_PORT=${HTTPS_PORT:-18082}
EMU_HOME=${EMU_HOME:-$PWD/target/emu-home}
M2=${M2_REPO:-$HOME/.m2/repository}
ME_JAR=$M2/org/microemu/microemulator/2.0.4/microemulator-2.0.4.jar

[ "${BUILD:-1}" = 0 ] || mvn -q -DskipTests package
[ -f "$ME_JAR" ] || mvn -q dependency:get -Dartifact=org.microemu:microemulator:2.0.4
# getAppProperty() values come from a JAD made of the jar's manifest
unzip -p target/thjava.jar META-INF/MANIFEST.MF > target/thjava.jad

pids=
cleanup() { for p in $pids; do kill "$p" 2>/dev/null || true; done; }
trap cleanup EXIT; trap 'exit 130' INT TERM

# The stand-in's key pair for its HTTPS (the gateway hosts and the demo site), made once; the phone trusts its certificate
KEYS=target/stand-in.p12; TRUST=target/stand-in-trust.p12
if [ ! -f "$TRUST" ]; then
  rm -f "$KEYS"
  keytool -genkeypair -keystore "$KEYS" -storetype PKCS12 -storepass changeit -alias stand-in -keyalg RSA -keysize 2048 \
    -validity 3650 -dname CN=us.browser.example -ext SAN=dns:us.browser.example,dns:fallback-gateway.example,dns:localhost \
    >/dev/null 2>&1
  keytool -exportcert -keystore "$KEYS" -storepass changeit -alias stand-in -file target/stand-in.crt >/dev/null 2>&1
  keytool -importcert -noprompt -keystore "$TRUST" -storetype PKCS12 -storepass changeit -alias stand-in \
    -file target/stand-in.crt >/dev/null 2>&1
fi

# The stand-in server. Adjust this one line if its start command changes.
java -Dkeystore="$KEYS" -DhttpsPort="$HTTPS_PORT" stubs/Gateway.java "$PROXY_PORT" "$SITE_PORT" & pids="$pids $!"

for i in $(seq 1 150); do   # wait up to 30 s for the proxy port
  (exec 3<>"/dev/tcp/127.0.0.1/$PROXY_PORT") 2>/dev/null && break
  kill -0 $! 2>/dev/null || { echo "stand-in server exited" >&2; exit 1; }
  sleep 0.2
done

if [ -z "${DISPLAY:-}" ] && [ "${XVFB:-auto}" != no ]; then
  export DISPLAY=:${XVFB_DISPLAY:-99}
  Xvfb "$DISPLAY" -screen 0 1024x768x24 -nolisten tcp & pids="$pids $!"
  sleep 1
fi

mkdir -p "$EMU_HOME"
[ "${WIPE_RMS:-0}" = 1 ] && rm -rf "$EMU_HOME"/.microemulator/suite-*

# MIDlet started by class name (a jar/jad argument would stop at MicroEmulator's launcher list)
# a phone has a fixed heap: THJava sizes its memory budget from totalMemory()
java -Xms128m -Xmx128m -Duser.home="$EMU_HOME" -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$PROXY_PORT" \
  -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort="$PROXY_PORT" -Djavax.net.ssl.trustStore="$TRUST" \
  -Djavax.net.ssl.trustStorePassword=changeit \
  -cp "$ME_JAR:stubs/device${ME_CP:+:$ME_CP}" org.microemu.app.Main --quit --rms "${RMS:-file}" \
  --device ${DEVICE:-org/microemu/device/default/thjava.xml} ${ME_ARGS:-} \
  --appclasspath target/thjava.jar THJava --propertiesjad target/thjava.jad
