#!/usr/bin/env bash
# Starts the server stand-ins in the background on loopback (addresses as in stubs/hosts);
# logs and their process ids (target/stubs/pids) go to target/stubs/.
set -e
cd "$(dirname "$0")/.."
mkdir -p target/stubs
python3 stubs/chat_server.py > target/stubs/chat.log 2>&1 & echo $! > target/stubs/pids
python3 stubs/file_server.py --dir target/stubs/files > target/stubs/files.log 2>&1 & echo $! >> target/stubs/pids
python3 stubs/store_server.py > target/stubs/store.log 2>&1 & echo $! >> target/stubs/pids
sleep 1
