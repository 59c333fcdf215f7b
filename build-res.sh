#!/bin/bash
# Maven puts no AAR on a class path: unpack each AAR that it copied to target/aars (classes into
# target/classes, androidx.test's into target/test-classes) and make R and resources.ap_ with aapt.
set -e
cd "$(dirname "$0")"
mkdir -p target/aar target/classes target/test-classes target/generated-sources/r
res=()
for aar in target/aars/*.aar; do
    dir=target/aar/$(basename "$aar" .aar)
    rm -rf "$dir"
    unzip -q "$aar" -d "$dir"
    case $(basename "$aar") in androidx.test*) out=target/test-classes ;; *) out=target/classes ;; esac
    [ ! -f "$dir/classes.jar" ] || unzip -q -o "$dir/classes.jar" -d "$out"
    [ -z "$(ls -A "$dir/res" 2>/dev/null)" ] || res+=(-S "$dir/res")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages android.support.v7.appcompat:android.support.compat:android.support.mediacompat:com.github.lzyzsd.circleprogress \
    -F target/resources.ap_ -J target/generated-sources/r
