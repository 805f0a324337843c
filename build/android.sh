#!/bin/sh
# Run from target/ by the build: android.sh BASEDIR "MAIN_AARS" "TEST_AARS". Puts each AAR's
# classes on the main (or test) class path, then makes R.java and the resources apk that
# Robolectric reads (test_config.properties) with aapt.
set -e
unpack() {
    for aar in $2; do
        dir=aar/$(basename "$aar" .aar)
        mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        unzip -qo "$dir/classes.jar" -d "$1" -x 'META-INF/*'
    done
}
unpack classes "$2"
unpack test-classes "$3"
mkdir -p generated-sources/r test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M "$1/src/main/AndroidManifest.xml" -S "$1/src/main/res" \
    -S aar/appcompat-v7-25.3.1/res -I /usr/share/android-framework-res/framework-res.apk \
    -J generated-sources/r -F resources.ap_ --extra-packages android.support.v7.appcompat
echo "android_resource_apk=$(pwd)/resources.ap_" > test-classes/com/android/tools/test_config.properties
