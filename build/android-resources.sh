#!/bin/bash
# Unzips the AARs that maven-dependency-plugin copied, puts their classes on the class path, runs
# aapt over src/main/res and the AARs' res (R classes and resources.ap_), and writes the
# test_config.properties through which Robolectric finds the app's manifest and resources.
# Arguments: the build folder (target) and aapt's --extra-packages list.
set -e
T="$1"; PACKAGES="$2"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
RES=()
for a in "$T"/aars/*.aar; do
  n="$T/aar/$(basename "$a" .aar)"
  if [ ! -d "$n" ]; then
    mkdir -p "$n" && unzip -qo "$a" -d "$n"
    [ -f "$n/classes.jar" ] && unzip -qo "$n/classes.jar" -d "$T/classes"
  fi
  [ -d "$n/res" ] && RES+=(-S "$n/res")
done
aapt package -f -m --auto-add-overlay --extra-packages "$PACKAGES" \
  -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_resource_apk=$(cd "$T" && pwd)/resources.ap_
android_custom_package=com.fennolor.apps.avatarconnect
PROPS
