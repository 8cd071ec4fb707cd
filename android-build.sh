#!/usr/bin/env bash
# Maven's generate-sources step: puts the AARs' classes on the class paths, links the app's and the
# AARs' resources with Debian's aapt (R for the app and each library, target/resources.ap_ for
# Robolectric) and makes the stand-in's certificate.
set -euo pipefail
cd "$(dirname "$0")"
t=target
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/classes" "$t/test-classes" "$t/aar" "$t/generated-sources/r"
res=()
pkgs=()
for scope in main test; do
    out="$t/classes"
    [ "$scope" = test ] && out="$t/test-classes"
    for aar in "$t/aars/$scope"/*.aar; do
        [ -e "$aar" ] || continue
        name=$(basename "$aar" .aar)
        [ "$scope" = test ] && [ -e "$t/aars/main/$name.aar" ] && continue
        d="$t/aar/$name"
        mkdir -p "$d"
        unzip -qo "$aar" -d "$d"
        for jar in "$d/classes.jar" "$d"/libs/*.jar; do
            [ -e "$jar" ] && unzip -qo "$jar" -d "$out"
        done
        rm -f "$out/META-INF/MANIFEST.MF"
        if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
            # aapt v1 reads neither <id name=…/> nor API 31's android:lStar.
            find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -E \
                -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
                -e '/<attr name="android:lStar"\s*\/>/d' {} +
            res+=(-S "$d/res")
            pkgs+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
        fi
    done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" \
    -F "$t/resources.ap_" --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
[ -f stubs/make-cert.sh ] && bash stubs/make-cert.sh "$t/stubs"
exit 0
