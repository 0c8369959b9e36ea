#!/usr/bin/env bash
# Android's resource step, run by the Maven build (pom.xml) with Debian's aapt: unpacks the AARs that
# maven-dependency-plugin copied into target/aar, puts their classes on the class paths, links the app's
# res, Capacitor's res and each AAR's res into the libraries' R classes and a resource apk, merges the
# assets and writes the test_config.properties that Robolectric loads them from.
set -euo pipefail
cd "$(dirname "$0")"
t=$PWD/target
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$t/aar/x" "$t/generated-sources/r" "$t/assets"
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r" "$t/assets"

unpack() { # aar, folder its classes go to
  local d=$t/aar/x/$(basename "$1" .aar)
  python3 -m zipfile -e "$1" "$d"
  (cd "$2" && jar xf "$d/classes.jar") && rm -rf "$2/META-INF"
}
for a in "$t"/aar/test/*.aar; do unpack "$a" "$t/test-classes"; done

res=(-S src/main/res -S "$cap/res")
pkgs=com.getcapacitor.android
for a in "$t"/aar/main/*.aar; do
  unpack "$a" "$t/classes"
  d=$t/aar/x/$(basename "$a" .aar)
  pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
  if [ -d "$d/res" ]; then
    # aapt rejects <id name="x"/>, which AAR values files use.
    find "$d/res" -path '*/values*/*.xml' -exec sed -i 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$d/res")
  fi
done

cp -r "$cap/assets/." src/main/assets/. "$t/assets/"

# aapt does not know foregroundServiceType="specialUse": it reads a copy without it.
mkdir -p "$t/aar/x/manifest"
sed 's/ *android:foregroundServiceType="specialUse"//' src/main/AndroidManifest.xml > "$t/aar/x/manifest/AndroidManifest.xml"
aapt package -f --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
  -M "$t/aar/x/manifest/AndroidManifest.xml" "${res[@]}" --extra-packages "$pkgs" \
  -m -J "$t/generated-sources/r" -A "$t/assets" -F "$t/resources.ap_"
# The app's own R is the committed src/main/java/com/peldador/webphone/R.java.
rm "$t/generated-sources/r/com/peldador/webphone/R.java"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$t/assets
android_resource_apk=$t/resources.ap_
android_custom_package=com.peldador.webphone
PROPS
