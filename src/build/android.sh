#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that Maven copied to target/aar,
# puts their classes on the class path (main AARs into target/classes; androidx.test's monitor
# stays in target/aar/x/monitor/classes.jar for surefire), and runs Debian's aapt to make R.java
# (final ids) for the app and every AAR package, and the resources package Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/../.."
t=target
fw=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/aar/x" "$t/generated-sources/r"
mkdir -p "$t/aar/x" "$t/generated-sources/r" "$t/classes"
res=() pkgs=()
for a in "$t"/aar/*.aar; do
  n=$(basename "$a" .aar)
  d="$t/aar/x/$n"
  unzip -qo "$a" -d "$d"
  if [ "$n" != monitor ] && [ "$n" != espresso-idling-resource ]; then
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$t/classes" -x 'META-INF/*'
    [ -d "$d/res" ] && res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" "${assets[@]}" \
  -I "$fw" -J "$t/generated-sources/r" -F "$t/resources.ap_"
