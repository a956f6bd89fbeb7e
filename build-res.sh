#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unzips the AARs' classes into target/classes and links
# the libraries' and the app's resources with Debian's aapt2 into target/app.apk (which Robolectric
# loads) and the R classes.
set -euo pipefail
T=target
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/aar" "$T/flat" "$T/classes" "$T/test-classes/com/android/tools" "$T/lstar/res/values"
pkgs=()
: > "$T/flat.list"
for aar in "$T"/aars/*.aar; do
  n=$(basename "$aar" .aar); d="$T/aar/$n"
  if [ ! -d "$d" ]; then
    mkdir -p "$d"; unzip -qo "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -d "$T/classes" -x 'META-INF/MANIFEST.MF'
    done
  fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    [ -f "$T/flat/$n.zip" ] || aapt2 compile --dir "$d/res" -o "$T/flat/$n.zip"
    printf '%s ' "$T/flat/$n.zip" >> "$T/flat.list"
  fi
done
# androidx.core uses android:attr/lStar (API 31), which the API 29 framework lacks: a tiny "android"
# package holding only that attr, at its real id.
if [ ! -f "$T/lstar.apk" ]; then
  echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > "$T/lstar/res/values/attrs.xml"
  echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$T/lstar/AndroidManifest.xml"
  aapt2 compile --dir "$T/lstar/res" -o "$T/lstar.zip"
  aapt2 link -o "$T/lstar.apk" -x --manifest "$T/lstar/AndroidManifest.xml" "$T/lstar.zip"
fi
rm -rf "$T/r"; mkdir -p "$T/r"
aapt2 compile --dir src/main/res -o "$T/app-res.zip"
extra=$(printf '%s\n' "${pkgs[@]}" | grep -v '^com.zentaro.jlb.app$' | sort -u | paste -sd:)
aapt2 link -o "$T/app.apk" -I "$FW" -I "$T/lstar.apk" --manifest src/main/AndroidManifest.xml \
  --java "$T/r" --auto-add-overlay -R "@$T/flat.list" -R "$T/app-res.zip" -A src/main/assets \
  --extra-packages "$extra"
javac -nowarn -encoding UTF-8 -d "$T/classes" $(find "$T/r" -name R.java)
echo "android_resource_apk=$(pwd)/$T/app.apk" > "$T/test-classes/com/android/tools/test_config.properties"
printf ":%s/%s/classes" "$(pwd)" "$T" >> "$T/cp.txt"
