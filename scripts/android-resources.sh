#!/usr/bin/env bash
# Run by the Maven build (generate-sources): fetches Capacitor's Android library from npm, puts the
# classes of the AARs that maven-dependency-plugin copied to target/aar on the class path, links
# the app's, Capacitor's and the AARs' resources with Debian's aapt2 into target/android/app.apk,
# generates the libraries' R classes, and points Robolectric at the apk, manifest and assets.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
CAP=node_modules/@capacitor/android/capacitor/src/main

[ -d "$CAP" ] || npm ci --ignore-scripts --no-audit --no-fund

rm -rf "$T/android" "$T/generated-sources/r"
mkdir -p "$T/android/flat" "$T/android/lstar/res/values" "$T/classes" "$T/test-classes/com/android/tools" \
  "$T/generated-sources/r"

# framework-res.apk (Android 10) lacks android:attr/lStar (API 31), which androidx core declares.
cat > "$T/android/lstar/AndroidManifest.xml" <<'EOF'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
EOF
cat > "$T/android/lstar/res/values/attrs.xml" <<'EOF'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
EOF
aapt2 compile --dir "$T/android/lstar/res" -o "$T/android/lstar.zip"
aapt2 link --manifest "$T/android/lstar/AndroidManifest.xml" -o "$T/android/lstar.apk" "$T/android/lstar.zip"

packages=com.getcapacitor.android
flats=()
for aar in "$T"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/android/aar/$name"
  mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$T/classes"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    aapt2 compile --dir "$dir/res" -o "$T/android/flat/$name.zip"
    flats+=("$T/android/flat/$name.zip")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages="$packages:$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)"
  fi
done
aapt2 compile --dir "$CAP/res" -o "$T/android/flat/capacitor.zip"
aapt2 compile --dir src/main/res -o "$T/android/flat/app.zip"

# The committed R.java keeps its ids: they are handed to aapt2 as stable ids.
awk '/static final class/ { type = $5 }
     /public static int/ { sub(/;/, "", $6); if (type == "style") gsub(/_/, ".", $4); printf "com.company.AJAQUA:%s/%s = 0x%08x\n", type, $4, $6 }' \
  src/main/java/com/company/AJAQUA/R.java > "$T/android/stable-ids.txt"

aapt2 link -o "$T/android/app.apk" -I "$FW" -I "$T/android/lstar.apk" \
  --manifest src/main/AndroidManifest.xml --stable-ids "$T/android/stable-ids.txt" \
  -A "$CAP/assets" --auto-add-overlay --no-version-vectors \
  --java "$T/generated-sources/r" --custom-package com.getcapacitor.android --extra-packages "$packages" \
  "${flats[@]}" -R "$T/android/flat/capacitor.zip" -R "$T/android/flat/app.zip"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$PWD/$T/android/app.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$CAP/assets
android_custom_package=com.company.AJAQUA
EOF
