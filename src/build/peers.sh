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
# V2Ray server (Debian's v2ray) with the VMess account of the "VMess local" profile on 127.0.0.1:10086.
if ! command -v v2ray >/dev/null || ! command -v stunnel4 >/dev/null || ! command -v openssl >/dev/null; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq v2ray stunnel4 openssl
fi
here="$(cd "$(dirname "$0")" && pwd)"
if ! (exec 3<>/dev/tcp/127.0.0.1/10086) 2>/dev/null; then
  nohup v2ray -config "$here/v2ray-server.json" >/tmp/renletor-v2ray.log 2>&1 &
fi
# TLS in front of that sshd (SSH+SSL profiles): Debian's stunnel on 127.0.0.1:8443, self-signed.
if ! (exec 3<>/dev/tcp/127.0.0.1/8443) 2>/dev/null; then
  [ -f /tmp/renletor-stunnel.pem ] || openssl req -x509 -newkey rsa:2048 -nodes -days 30 -subj /CN=localhost \
    -keyout /tmp/renletor-stunnel.pem -out /tmp/renletor-stunnel.pem 2>/dev/null
  printf 'pid = /tmp/renletor-stunnel.pid\n[ssh]\naccept = 127.0.0.1:8443\nconnect = 127.0.0.1:2222\ncert = /tmp/renletor-stunnel.pem\n' > /tmp/renletor-stunnel.conf
  stunnel4 /tmp/renletor-stunnel.conf
fi
for port in 10086 8443; do
  for _ in $(seq 50); do (exec 3<>/dev/tcp/127.0.0.1/$port) 2>/dev/null && break; sleep 0.1; done
done
