#!/usr/bin/env bash
# The build's resource step (generate-sources): Debian's aapt compiles the app's and the AARs' resources into
# R.java for every package and a resource APK; each AAR's classes go into the build (test-only AARs' into the
# test classes); Robolectric gets its test_config.
set -euo pipefail
base=$1 out=$2
res=() pkgs=()
classes() { # AAR, classes folder
  local d=${1%.aar}
  [ -d "$d" ] || (mkdir -p "$d" && cd "$d" && jar xf "$1")
  mkdir -p "$2"
  [ ! -f "$d/classes.jar" ] || (cd "$2" && jar xf "$d/classes.jar")
}
for a in "$out"/test-aars/*.aar; do classes "$a" "$out/test-classes"; done
for a in "$out"/aars/*.aar; do
  classes "$a" "$out/classes"
  d=${a%.aar}
  [ -d "$d/res" ] || continue
  # aapt 10 rejects <id name="x"/>; <item type="id" name="x"/> is the same resource
  grep -rlZ '<id name=' "$d/res" | xargs -0r sed -i -E 's#<id name="([^"]+)" */>#<item type="id" name="\1"/>#g' || true
  res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
mkdir -p "$out/generated-sources/r" "$out/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$out/generated-sources/r" -F "$out/resources.apk" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.cyrafen.ltanytalk\n' \
  "$base/src/main/AndroidManifest.xml" "$out/resources.apk" > "$out/test-classes/com/android/tools/test_config.properties"
