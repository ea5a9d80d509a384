#!/bin/sh
# Stand-in for libxray.so (Xray-core built for Android, which cannot run here): hands the config that
# XrayEngine writes to Debian's v2ray (package v2ray 4.34), which does the real work.
# Installed as libxray.so by src/build/native.sh.
case "$1" in
  version) exec v2ray -version ;;
  run) exec v2ray -config "$3" ;;
  *) echo "usage: run -config FILE | version" >&2; exit 2 ;;
esac
