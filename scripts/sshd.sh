#!/bin/bash
# Starts the local test SSH server (Debian's OpenSSH, with tmux) described by sshd.properties.
# Run as root; running it again while the server is up changes nothing.
set -euo pipefail
cd "$(dirname "$0")/.."
prop() { sed -n "s/^$1=//p" sshd.properties; }
HOST=$(prop host) PORT=$(prop port) USER_=$(prop user) PASS=$(prop password) KEY=$(prop hostkey)
DIR=$(dirname "$KEY")

if [ ! -x /usr/sbin/sshd ] || ! command -v tmux >/dev/null; then
    apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q openssh-server tmux
fi
id "$USER_" >/dev/null 2>&1 || useradd -m -s /bin/bash "$USER_"
echo "$USER_:$PASS" | chpasswd
# The app installs its helper when the server's copy has another version; a copy of the same
# version left by an earlier build is dropped, so the tests run this tree's tx.sh.
rm -f "$(getent passwd "$USER_" | cut -d: -f6)/.solvirio/bin/tx"
mkdir -p /run/sshd "$DIR"
[ -f "$KEY" ] || ssh-keygen -q -t ed25519 -N '' -f "$KEY"
cat > "$DIR/sshd_config" <<CONF
Port $PORT
ListenAddress $HOST
HostKey $KEY
PidFile $DIR/sshd.pid
PasswordAuthentication yes
KbdInteractiveAuthentication yes
PubkeyAuthentication yes
UsePAM no
CONF

up() { (exec 3<>"/dev/tcp/$HOST/$PORT") 2>/dev/null; }
if up; then echo "sshd already running on $HOST:$PORT"; exit 0; fi
/usr/sbin/sshd -f "$DIR/sshd_config" -E "$DIR/sshd.log"
for _ in $(seq 50); do
    if up; then echo "sshd listening on $HOST:$PORT"; exit 0; fi
    sleep 0.1
done
echo "sshd did not start, see $DIR/sshd.log" >&2
exit 1
