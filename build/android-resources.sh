#!/usr/bin/env bash
# Unpacks the AARs that the dependency plugin copied, puts their classes on the class path and
# runs Debian's aapt over the app's and the libraries' resources (R classes and resources.ap_).
set -euo pipefail
target="$1"
base="$(cd "$(dirname "$0")/.." && pwd)"
aars="$target/aars"
gen="$target/generated-sources/r"
mkdir -p "$target/classes" "$gen"
res_args=()
packages="at.bookworm"
for aar in "$aars"/*.aar; do
  name="$(basename "$aar" .aar)"; name="${name%%-[0-9]*}"
  dir="$aars/$name"
  rm -rf "$dir"; mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
  # androidx.test:monitor, which Robolectric brings as an AAR: its classes go on the test class path
  if [ "$name" = monitor ]; then mkdir -p "$target/test-classes"; unzip -q -o "$dir/classes.jar" -d "$target/test-classes" -x 'META-INF/*'; continue; fi
  unzip -q -o "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    pkg="$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)"
    # org.apmem.tools.R is one of the app's own files, with numbers that public.xml keeps
    [ "$pkg" != org.apmem.tools ] && packages="$packages:$pkg"
  fi
done
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$gen" -F "$target/resources.ap_" --extra-packages "$packages" \
  2> >(grep -v "libpng warning" >&2)
