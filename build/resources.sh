#!/usr/bin/env bash
# Unpacks the AAR libraries onto the class path and compiles the app's resources with aapt:
# R.java for the app and every library package, a resource package and Robolectric's test config;
# also BuildConfig, as an Android build writes it, for a release build of version $1.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/aar $t/classes/com/android/tools $t/generated-sources/r
res=() packages=()
for aar in $t/aars/*.aar; do
    d=$t/aar/$(basename "$aar" .aar)
    if [ ! -d "$d" ]; then
        mkdir -p "$d" && unzip -qo "$aar" -d "$d"
        [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes
    fi
    [ -d "$d/res" ] && res+=(-S "$d/res")
    if [ -f "$d/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
    ${extra:+--extra-packages "$extra"} -F $t/resources.ap_
cat > $t/classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.mibevex.pocketlibrary
PROPS
cat > $t/generated-sources/r/com/mibevex/pocketlibrary/BuildConfig.java <<JAVA
package com.mibevex.pocketlibrary;

public final class BuildConfig {
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "$1";
}
JAVA
