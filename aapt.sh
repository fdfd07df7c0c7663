#!/usr/bin/env bash
# Run by Maven (pom.xml) before compiling: unpacks the AARs that it copied to target/aar, and makes
# R.java and the resource APK with Debian's aapt from src/main/res and the AARs' own resources.
set -euo pipefail
t=$PWD/target
res=(-S src/main/res)
pkgs=()
for aar in "$t"/aar/all/*.aar; do
    name=$(basename "$aar" .aar)
    d=$t/aar/unpacked/$name
    mkdir -p "$d"
    unzip -qo "$aar" -d "$d"
    if [ ! -e "$t/aar/main/$name.aar" ]; then
        unzip -qo "$d/classes.jar" -d "$t/test-classes"
        continue
    fi
    unzip -qo "$d/classes.jar" -d "$t/classes"
    # androidx reads its own R ids at run time, so each AAR's package gets its R class too.
    pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    if [ -d "$d/res" ]; then
        # This aapt rejects the short form <id name="x"/>.
        find "$d/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res+=(-S "$d/res")
    fi
done
mkdir -p "$t/generated-sources/r" "$t/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -J "$t/generated-sources/r" -F "$t/resources.ap_"
# Robolectric finds the app's manifest and resources through this file.
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.lie.detector.test.prank.scan.truthtest
EOF
