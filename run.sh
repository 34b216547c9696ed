#!/usr/bin/env bash
# Builds the MIDlet if needed and opens it in MicroEmulator's window, beside BlueCove's emulated
# Bluetooth radio and a receiving phone (stubs/receiver) that saves what it is sent into ./inbox.
set -e
cd "$(dirname "$0")"
if [ ! -f target/file-explorer.jar ] || [ -n "$(find pom.xml src stubs -newer target/file-explorer.jar -print -quit)" ]; then
    mvn -q -B package -DskipTests
fi
port=${RADIO_PORT:-8765}
inbox=${INBOX:-$PWD/inbox}
radio="-Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistryHost=127.0.0.1 -Dbluecove.emu.rmiRegistryPort=$port"
bluecove=target/lib/bluecove-2.1.0.jar:target/lib/bluecove-emu-2.1.0.jar
# The media stand-in comes first, then MicroEmulator, then BlueCove (it has a Connector of its own).
cp=target/file-explorer-stubs.jar:$(ls target/lib/microemu-*.jar target/lib/asm-*.jar | tr '\n' ':')$bluecove

java -Djava.rmi.server.hostname=127.0.0.1 -cp $bluecove com.intel.bluetooth.emu.EmuServer --port "$port" &
server=$!
trap 'kill $receiver 2>/dev/null; sleep 1; kill $server 2>/dev/null' EXIT
for i in $(seq 50); do (echo > "/dev/tcp/127.0.0.1/$port") 2>/dev/null && break; sleep 0.2; done
java $radio -cp "$cp" receiver.ObexPushReceiver "$inbox" &
receiver=$!
java $radio -Dmicroedition.configuration=CLDC-1.1 -Dmicroedition.profiles=MIDP-2.0 -cp "$cp" \
    org.microemu.app.Main --impl org.microemu.cldc.file.FileSystem target/file-explorer.jad
