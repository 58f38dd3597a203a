#!/usr/bin/env bash
# Unpacks the androidx AARs that the build copied into target/aar: their classes go to
# target/classes, and their resources are linked with the app's by Debian's aapt2, which writes R
# for the app and for each androidx package and the resource table that Robolectric loads.
set -euo pipefail
target=target
inputs=()
packages=()
rm -rf "$target/res"
mkdir -p "$target/res" "$target/generated-sources/r"
for aar in "$target"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$target/aar/$name"
    rm -rf "$dir"
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$target/classes"
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # The framework that Debian ships is API 29's: drop API 31's android:lStar.
        find "$dir/res" -name '*.xml' -exec sed -i -e 's#android:lStar="[^"]*"##g' -e '/<attr name="android:lStar"\/>/d' {} +
        aapt2 compile --dir "$dir/res" -o "$target/res/$name.zip"
        inputs+=(-R "$target/res/$name.zip")
        packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
# The app's own resources come last, so they override the libraries'. API 29 names no microphone
# service type: the linked copy of the manifest leaves it out (Robolectric reads the original).
aapt2 compile --dir src/main/res -o "$target/res/app.zip"
sed 's#android:foregroundServiceType="microphone"##' src/main/AndroidManifest.xml > "$target/AndroidManifest.xml"
aapt2 link --auto-add-overlay -o "$target/app.ap_" --manifest "$target/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk "${inputs[@]}" -R "$target/res/app.zip" \
    --java "$target/generated-sources/r" --extra-packages "$(IFS=:; echo "${packages[*]}")"
