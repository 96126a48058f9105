#!/usr/bin/env bash
# Puts the copied AARs' classes into target/classes and makes R (for the app and each library)
# and the resource package target/selfiecat.ap_ with Debian's aapt. $1: the framework-res.apk to link against.
set -euo pipefail
cd "$(dirname "$0")/.."
rm -rf target/aar target/generated-r
mkdir -p target/classes target/generated-r
res=() packages=()
for aar in target/aars/*.aar; do
    dir=target/aar/$(basename "$aar" .aar)
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d target/classes
    done
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets -I "$1" -J target/generated-r -F target/selfiecat.ap_ \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
javac -nowarn -d target/classes $(find target/generated-r -name R.java)
