#!/usr/bin/env bash
# Real peers for the tunnel tests, on loopback only: Debian's sshd on 127.0.0.1:2222 with the
# password account vpnuser / vpnpass (the SSH profiles of stubs/panel/panel.json).
set -euo pipefail
if [ ! -x /usr/sbin/sshd ]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq openssh-server
fi
id vpnuser >/dev/null 2>&1 || useradd -m -s /bin/bash vpnuser
echo 'vpnuser:vpnpass' | chpasswd
mkdir -p /run/sshd
ssh-keygen -A >/dev/null
if ! (exec 3<>/dev/tcp/127.0.0.1/2222) 2>/dev/null; then
  /usr/sbin/sshd -p 2222 -o ListenAddress=127.0.0.1 -o PasswordAuthentication=yes -o KbdInteractiveAuthentication=yes \
    -o AllowTcpForwarding=yes -o PidFile=/run/sshd-renletor.pid
fi
