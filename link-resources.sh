#!/usr/bin/env bash
# Called by Maven (pom.xml) in generate-sources: unpacks the AARs that Maven copied to
# <target>/aars, puts their classes on the class path (<target>/classes), and links the app's
# resources with theirs by Debian's aapt into <target>/app.ap_ and one R.java per package. The
# classes of the AARs that only the tests use (<target>/test-aars) go to <target>/test-classes.
# Usage: link-resources.sh <target dir> <framework-res.apk>
set -euo pipefail

target=$1
framework=$2
unpacked=$target/aar
generated=$target/generated-sources/r
classes=$target/classes

rm -rf "$unpacked" "$generated"
mkdir -p "$unpacked" "$generated" "$classes"

res_dirs=()
packages=()
for aar in "$target"/aars/*.aar; do
    dir=$unpacked/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$classes"; fi
    done
    if [ -d "$dir/res" ]; then
        # aapt v1 reads a bare <id name="x"/> in values only as <item type="id" name="x"/>
        find "$dir/res" -path '*/values*' -name '*.xml' \
            -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
        res_dirs+=(-S "$dir/res")
    fi
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    # androidx.recyclerview.R is checked in under src/main/java
    if [ -s "$dir/R.txt" ] && [ "$package" != androidx.recyclerview ]; then
        packages+=("$package")
    fi
done

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M src/main/AndroidManifest.xml -I "$framework" \
    -S src/main/res "${res_dirs[@]}" \
    --extra-packages "$extra" \
    -J "$generated" -F "$target/app.ap_"

for aar in "$target"/test-aars/*.aar; do
    if [ ! -f "$target/aars/$(basename "$aar")" ]; then
        unzip -q -o -j "$aar" classes.jar -d "$target/test-aar"
        unzip -q -o "$target/test-aar/classes.jar" -d "$target/test-classes"
    fi
done
