#!/usr/bin/env bash
# Build step run by Maven (initialize): puts the stand-ins of stubs/native (see README) into
# target/native, the folder that tests and the start command give as the app's nativeLibraryDir
# (setting renletor.native_dir) and as java.library.path.
set -euo pipefail
target="$1"; base="$(cd "$(dirname "$0")/../.." && pwd)"; out="$target/native"
mkdir -p "$out/relay"
jdk="$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")"
for lib in tun2socks wg-go; do
  gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" -o "$out/lib$lib.so" "$base/stubs/native/$lib.c" -lpthread
done
install -m 755 "$base/stubs/native/xray.sh" "$out/libxray.so"
javac -d "$out/relay" "$base/stubs/native/Relay.java"
for engine in hysteria dnstt; do
  printf '#!/bin/sh\nexec java -cp "%s" Relay %s "$@"\n' "$out/relay" "$engine" > "$out/lib$engine.so"
  chmod 755 "$out/lib$engine.so"
done
