#!/usr/bin/env bash
# What Gradle's Android plug-in does for a Capacitor app, called by the Maven build: installs
# @capacitor/android from npm, unpacks the AARs' classes into target/classes, and links every
# resource with aapt2 into target/res.apk, writing the libraries' R classes to target/r.
set -e
cd "$(dirname "$0")"
[ -d node_modules/@capacitor/android ] || npm ci --no-audit --no-fund
cap=node_modules/@capacitor/android/capacitor/src/main
t=$PWD/target
rm -rf "$t/aar" "$t/flat" "$t/r"
mkdir -p "$t/aar" "$t/flat" "$t/classes" "$t/r"
res=() paket=()
for a in "$t"/aars/*.aar; do
  d=$t/aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$t/classes"
  [ -d "$d/res" ] || continue
  # framework-res.apk (API 29) lacks android:lStar (API 31): declare it locally instead
  sed -i 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|' "$d/res/values/values.xml" 2>/dev/null || true
  z=$t/flat/${d##*/}.zip
  aapt2 compile --dir "$d/res" -o "$z"
  res+=(-R "$z")
  paket+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
done
aapt2 compile --dir $cap/res -o "$t/flat/capacitor.zip"
aapt2 compile --dir src/main/res -o "$t/flat/app.zip"
IFS=:
aapt2 link -o "$t/res.apk" -I /usr/share/android-framework-res/framework-res.apk \
  --manifest src/main/AndroidManifest.xml --auto-add-overlay "${res[@]}" \
  -R "$t/flat/capacitor.zip" -R "$t/flat/app.zip" -A $cap/assets -A src/main/assets \
  --java "$t/r" --custom-package com.getcapacitor.android --extra-packages "${paket[*]}"
