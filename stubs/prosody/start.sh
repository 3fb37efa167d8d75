#!/bin/bash
# Starts the real XMPP server the chat app uses (Debian's prosody) on 127.0.0.1:5222 with the
# configuration beside this script, unless something already listens there, and waits until the
# port answers. Idempotent: running it again while prosody runs does nothing.
set -e
here="$(cd "$(dirname "$0")" && pwd)"
base=/tmp/prosody-elnetec
port=5222

listening() {
    (exec 3<>/dev/tcp/127.0.0.1/$port) 2>/dev/null
}

if listening; then
    echo "prosody: already listening on 127.0.0.1:$port"
    exit 0
fi

if ! command -v prosody >/dev/null 2>&1; then
    echo "prosody: not installed (apt-get install prosody)" >&2
    exit 1
fi

mkdir -p "$base/data" "$base/certs"
# prosody refuses to run as root: as root, run it as its own Debian user, which owns its folders.
run=()
if [ "$(id -u)" = 0 ] && id prosody >/dev/null 2>&1; then
    chown -R prosody:prosody "$base"
    run=(runuser -u prosody --)
fi

nohup "${run[@]}" prosody -F --config "$here/prosody.cfg.lua" > "$base/console.log" 2>&1 &

for i in $(seq 1 50); do
    if listening; then
        echo "prosody: listening on 127.0.0.1:$port"
        exit 0
    fi
    sleep 0.2
done
echo "prosody: did not start; see $base/console.log and $base/prosody.err" >&2
tail -20 "$base/console.log" "$base/prosody.err" 2>/dev/null >&2 || true
exit 1
