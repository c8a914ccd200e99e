#!/usr/bin/env bash
# Called by Maven (antrun). "main": unpacks the app's AARs into target/classes and runs
# Debian's aapt to make R and target/android/resources.ap_. "test": unpacks the test-only
# AARs into target/test-classes and writes the config Robolectric reads to find the app.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
if [ "$1" = main ]; then
  rm -rf $T/aar; mkdir -p $T/aar $T/classes $T/generated-sources/r $T/android
  RES=(); PKGS=()
  for a in $T/aar-files/main/*.aar; do
    d=$T/aar/$(basename "$a" .aar)
    unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -d $T/classes -x 'META-INF/*'
    done
    if [ -d "$d/res" ]; then
      RES+=(-S "$d/res")
      PKGS+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
    fi
  done
  aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    -J $T/generated-sources/r --extra-packages "$(IFS=:; echo "${PKGS[*]}")" \
    -F $T/android/resources.ap_
else
  mkdir -p $T/test-classes/com/android/tools
  for a in $T/aar-files/test/*.aar; do
    unzip -p "$a" classes.jar > $T/aar-test.jar && unzip -qo $T/aar-test.jar -d $T/test-classes -x 'META-INF/*'
  done
  printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=mellelix.ir.smartwebview\n' \
    "$PWD/$T/android/resources.ap_" "$PWD/src/main/AndroidManifest.xml" \
    > $T/test-classes/com/android/tools/test_config.properties
fi
