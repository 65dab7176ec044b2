#!/usr/bin/env bash
# Android steps that Maven has no plugin for here (no Android SDK, no Gradle):
#   main: unpack the AARs that maven-dependency-plugin copied, put their classes on the class path,
#         and make R and the resource package with Debian's aapt.
#   test: put the test AARs' classes on the test class path and tell Robolectric where the app is.
set -euo pipefail
cd "$(dirname "$0")"
target=target
framework=/usr/share/android-framework-res/framework-res.apk

unpack() {  # unpack <aar folder> <classes folder>
    local aar name out
    for aar in "$1"/*.aar; do
        name=$(basename "$aar" .aar)
        out="$1/exploded/$name"
        rm -rf "$out" && mkdir -p "$out"
        unzip -q -o "$aar" -d "$out"
        for jar in "$out"/classes.jar "$out"/libs/*.jar; do
            if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$2"; fi
        done
    done
}

if [ "$1" = main ]; then
    mkdir -p "$target/classes" "$target/generated-sources/r"
    unpack "$target/aars/main" "$target/classes"
    res_args=() packages=()
    for dir in "$target"/aars/main/exploded/*; do
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        [ -d "$dir/res" ] || continue
        # aapt v1 rejects <id name="x"/> and the API 31 attr android:lStar, which Debian's
        # framework-res lacks.
        find "$dir/res" -name '*.xml' -exec sed -i \
            -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' \
            -e 's/<attr name="android:lStar"\s*\/>/<attr format="float" name="android_lStar"\/>/g' {} +
        res_args+=(-S "$dir/res")
    done
    extra=$(IFS=:; echo "${packages[*]}")
    aapt package -f -m --auto-add-overlay \
        -J "$target/generated-sources/r" \
        -M src/main/AndroidManifest.xml \
        -S src/main/res "${res_args[@]}" \
        -A src/main/assets \
        -I "$framework" \
        --extra-packages "$extra" \
        -F "$target/resources.ap_"
else
    mkdir -p "$target/test-classes/com/android/tools"
    unpack "$target/aars/test" "$target/test-classes"
    cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$target/resources.ap_
android_custom_package=com.live.gurbani.wallpaper
PROPS
fi
