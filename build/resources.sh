#!/usr/bin/env bash
# Unpacks the support library's AARs (classes into target/classes, res/ beside them) and links
# the app's resources with theirs: R.java for the app and the support packages, and the resource
# APK that Robolectric reads (src/test/resources/com/android/tools/test_config.properties).
set -eu
aars=target/aars
mkdir -p target/classes target/generated-sources/r
for f in "$aars"/*.aar; do
  d="${f%.aar}"
  rm -rf "$d" && unzip -qo "$f" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d target/classes -x 'META-INF/*'
done
aapt package -f -m --auto-add-overlay \
  --extra-packages android.support.v7.appcompat:android.support.compat:android.support.coordinatorlayout \
  -M src/main/AndroidManifest.xml -S src/main/res \
  -S "$aars/com.android.support.appcompat-v7/res" \
  -S "$aars/com.android.support.support-compat/res" \
  -S "$aars/com.android.support.coordinatorlayout/res" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J target/generated-sources/r -F target/resources.ap_
