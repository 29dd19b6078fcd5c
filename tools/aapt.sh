#!/usr/bin/env bash
# Android build steps that Maven lacks, run in generate-sources (see pom.xml): unpacks the AARs that
# copy-dependencies put in target/aar (classes into target/classes, res/ to aapt), compiles the
# app's resources with the libraries' and Capacitor's against Debian's framework-res.apk into
# target/app.apk (assets included), writes the libraries' R classes to target/gen, and tells
# Robolectric where the manifest and the apk are. Argument: Capacitor's src/main folder.
set -euo pipefail
cap=$1
t=target
rm -rf "$t/libs" "$t/assets" "$t/gen"
mkdir -p "$t/libs" "$t/assets" "$t/gen" "$t/classes" "$t/test-classes/com/android/tools"
res=(-S src/main/res -S "$cap/res")
pkgs=com.getcapacitor.android
for aar in "$t"/aar/*.aar; do
    d=$t/libs/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$t/classes"; fi
    if [ -d "$d/res" ]; then
        # aapt v1 knows no <id name="…"/> in values files.
        find "$d/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res+=(-S "$d/res")
        pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
    fi
done
cp -r src/main/assets/. "$cap/assets/." "$t/assets/"
aapt package -f --auto-add-overlay --non-constant-id -m -M src/main/AndroidManifest.xml "${res[@]}" \
    -A "$t/assets" -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$pkgs" -J "$t/gen" -F "$t/app.apk"
# The app's own ids stand in src/main/java/xyz/belrovel/pdv/R.java (pinned by res/values/public.xml).
rm "$t/gen/xyz/belrovel/pdv/R.java"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' \
    "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/app.apk" > "$t/test-classes/com/android/tools/test_config.properties"
