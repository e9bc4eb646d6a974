#!/usr/bin/env bash
# Unpacks the AAR dependencies (their classes onto the class path, their res/ into aapt) and runs
# Debian's aapt once to make R.java for every package and the resources .ap_ Robolectric loads.
set -euo pipefail
target="$1"
base="$(cd "$(dirname "$0")/.." && pwd)"
framework=/usr/share/android-framework-res/framework-res.apk
unpack() { # $1 aar folder, $2 unpack root, $3 classes folder
    mkdir -p "$2" "$3"
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        dir="$2/$(basename "$aar" .aar)"
        if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
            rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
            for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
                [ -e "$jar" ] && unzip -qo "$jar" -d "$3" -x 'META-INF/*'
            done
            touch "$dir"
        fi
    done
}
unpack "$target/aars" "$target/aar" "$target/classes"
unpack "$target/test-aars" "$target/test-aar" "$target/test-classes"

res=(-S "$base/src/main/res")
packages=com.bradanex.vvroom:com.ksyun.player.now:com.shuyu.gsyvideoplayer
for dir in "$target"/aar/*/; do
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$pkg" ] && packages="$packages:$pkg"
done
out="$target/resources.ap_"
gen="$target/generated-sources/r"
newer=$(find "$base/src/main/res" "$base/src/main/assets" "$base/src/main/AndroidManifest.xml" "$0" -newer "$out" 2>/dev/null | head -n 1 || true)
if [ -f "$out" ] && [ -d "$gen" ] && [ -z "$newer" ]; then
    exit 0
fi
rm -rf "$gen" && mkdir -p "$gen"
aapt package -f -m --auto-add-overlay --no-crunch -M "$base/src/main/AndroidManifest.xml" "${res[@]}" \
    -A "$base/src/main/assets" -I "$framework" -J "$gen" --extra-packages "$packages" -F "$out"
