#!/usr/bin/env bash
# Unpacks the AARs, puts their classes on the class paths, and lets aapt make R and the resource
# package that Robolectric reads. Called by pom.xml: resources.sh BASEDIR TARGET FRAMEWORK_RES R_DIR
set -e
base=$1; target=$2; framework=$3; rdir=$4
cd "$target"

unpack() {
  for aar in "$1"/*.aar; do
    d="${aar%.aar}"
    rm -rf "$d"; mkdir -p "$d"
    (cd "$d" && unzip -q -o "$aar")
    if [ -f "$d/classes.jar" ]; then
      mkdir -p "$2"
      (cd "$2" && unzip -q -o "$d/classes.jar" -x 'META-INF/*' || [ $? = 11 ])  # 11: nothing but META-INF
    fi
  done
}
unpack "$target/aars" classes
unpack "$target/test-aars" test-classes

res=(); pkgs=()
for d in "$target"/aars/*/; do
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")

mkdir -p "$rdir"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" "${assets[@]}" -I "$framework" -J "$rdir" -F resources.ap_

mkdir -p test-classes/com/android/tools
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$PWD/resources.ap_" "$base/src/main/AndroidManifest.xml" \
  > test-classes/com/android/tools/test_config.properties
