#!/usr/bin/env bash
# Starts the server stand-ins in the background on loopback (addresses as in stubs/hosts);
# logs and their process ids (target/stubs/pids) go to target/stubs/.
set -e
cd "$(dirname "$0")/.."
mkdir -p target/stubs
# The app fetches https://chat.example/FBOAuthRedirectServlet: a self-signed certificate for chat.example
# for the sign-in broker, and a truststore with it for the app's JVM (pom: -Djavax.net.ssl.trustStore).
# The truststore has no password protection, so the JVM reads it without one.
if [ ! -f target/stubs/truststore.p12 ]; then
    openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=chat.example \
        -addext subjectAltName=DNS:chat.example \
        -keyout target/stubs/chat.example.key -out target/stubs/chat.example.pem 2> /dev/null
    keytool -J-Dkeystore.pkcs12.certProtectionAlgorithm=NONE -J-Dkeystore.pkcs12.macAlgorithm=NONE \
        -importcert -noprompt -alias chat.example -file target/stubs/chat.example.pem \
        -keystore target/stubs/truststore.p12 -storetype PKCS12 -storepass changeit > /dev/null
fi
python3 stubs/chat_server.py > target/stubs/chat.log 2>&1 & echo $! > target/stubs/pids
python3 stubs/file_server.py --dir target/stubs/files > target/stubs/files.log 2>&1 & echo $! >> target/stubs/pids
python3 stubs/store_server.py > target/stubs/store.log 2>&1 & echo $! >> target/stubs/pids
python3 stubs/fb_broker.py --cert target/stubs/chat.example.pem --key target/stubs/chat.example.key \
    > target/stubs/fb.log 2>&1 & echo $! >> target/stubs/pids
sleep 1
