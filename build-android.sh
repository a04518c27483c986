#!/usr/bin/env bash
# Does, in Maven's generate-sources phase, what Gradle's Android plugin does for a Capacitor app:
# fetches @capacitor/android from npm, puts each AAR's classes in target/classes, links the AARs',
# Capacitor's and the app's resources with Debian's aapt2 into target/app.apk (the app's ids pinned
# by src/main/stable-ids.txt), generates the libraries' R classes and Robolectric's test_config.
set -euo pipefail
cd "$(dirname "$0")"
[ -d node_modules/@capacitor/android ] || npm ci --no-audit --no-fund
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf target/flat target/generated-sources/r
mkdir -p target/flat target/classes target/generated-sources/r target/test-classes/com/android/tools
res=() packages=com.getcapacitor.android
for aar in target/aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d target/classes
    done
    if [ -d "$dir/res" ]; then
        res+=("$dir/res")
        packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
    fi
done
links=()
for dir in "${res[@]}" $cap/res src/main/res; do
    flat=target/flat/$(echo "$dir" | tr / _).zip
    aapt2 compile --dir "$dir" -o "$flat"
    links+=(-R "$flat")
done
aapt2 link -o target/app.apk -I /usr/share/android-framework-res/framework-res.apk \
    --manifest src/main/AndroidManifest.xml --auto-add-overlay "${links[@]}" -A $cap/assets \
    --stable-ids src/main/stable-ids.txt --java target/generated-sources/r --extra-packages "$packages"
# The committed com.sydalor.games.R holds the same ids.
rm target/generated-sources/r/com/sydalor/games/R.java
cat > target/test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$PWD/target/app.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$cap/assets
android_custom_package=com.sydalor.games
EOF
