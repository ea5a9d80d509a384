#!/usr/bin/env bash
# Build step run by Maven (initialize): puts each AAR's classes on the class path and runs
# Debian's aapt over the app's and the AARs' resources, making R for the AAR packages and the
# resource APK that Robolectric reads (see src/test/resources/com/android/tools/test_config.properties).
set -euo pipefail
target="$1"; base="$(cd "$(dirname "$0")/../.." && pwd)"
aars="$target/aars"; gen="$target/generated-sources/r"
mkdir -p "$target/classes" "$gen"
res=(-S "$base/src/main/res"); pkgs=()
for a in "$aars"/*.aar; do
  d="${a%.aar}/"; rm -rf "$d"; mkdir -p "$d"; (cd "$d" && unzip -qo "$a")
  for j in "$d"classes.jar "$d"libs/*.jar; do
    [ -f "$j" ] && (cd "$target/classes" && unzip -qo "$j" || true)
  done
  # aapt (v1) knows ids only as <item type="id">, not the <id> tag of newer AARs.
  [ -d "${d}res" ] && { find "${d}res" -name '*.xml' -path '*values*' -exec sed -i 's#<id name=#<item type="id" name=#g' {} +; res+=(-S "${d}res"); }
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "${d}AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs+=("$p")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$base/src/main/AndroidManifest.xml" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen" --extra-packages "$extra" \
  -F "$target/resources.ap_"
# The app's own R.java is kept in src/main/java; res/values/public.xml pins its ids.
rm -f "$gen/com/renletor/vpn/R.java"
