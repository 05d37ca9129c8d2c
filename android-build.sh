#!/usr/bin/env bash
# Run by Maven (generate-sources): puts the AARs' classes on the class path and links the resources with Debian's aapt.
#   target/aars/<scope>/*.aar  (copied there by maven-dependency-plugin)
#   -> classes.jar and libs/*.jar unzipped into target/classes (compile scope) or target/test-classes (test scope)
#   -> aapt links src/main/res with every AAR's res/ into target/resources.ap_ and R.java (app and library packages)
#   -> target/test-classes/com/android/tools/test_config.properties tells Robolectric where the manifest and apk are
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/aapt" "$T/tmp"

res_dirs=()
packages=()
for aar in "$T"/aars/*/*.aar; do
    scope=$(basename "$(dirname "$aar")")
    dir=$T/aar-unpacked/$(basename "$aar" .aar)
    out=$T/classes
    [ "$scope" = test ] && out=$T/test-classes
    if [ ! -f "$dir/.done" ]; then
        rm -rf "$dir" && mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
        done
        touch "$dir/.done"
    fi
    [ "$scope" = test ] && continue
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_dirs+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)

assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res_dirs[@]}" "${assets[@]}" \
    --extra-packages "$extra" \
    -J "$T/generated-sources/aapt" -F "$T/resources.ap_"
# the app ships its own Manifest.java (the MIPUSH_RECEIVE permission constant)
rm -f "$T"/generated-sources/aapt/com/example/coastredwoodtech/Manifest.java

cat >"$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.example.coastredwoodtech
EOF
