#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aar, puts their classes on the class path
# (target/classes, or target/test-classes for target/aar/test), and packages the manifest,
# src/main/res, the AARs' res and src/main/assets with Debian's aapt into the resource apk that
# Robolectric loads. R classes are generated for the AndroidX packages; the app's own R.java stays.
set -euo pipefail
cd "$(dirname "$0")/.."
hedef=target
aar=$hedef/aar
mkdir -p $hedef/classes $hedef/test-classes/com/android/tools $hedef/generated-sources/r
kaynaklar=()
paketler=()
for dosya in $aar/*.aar $aar/test/*.aar; do
    ad=$(basename "$dosya" .aar)
    acik=$aar/acik/$ad
    rm -rf "$acik"
    mkdir -p "$acik"
    python3 -m zipfile -e "$dosya" "$acik"
    sinif=$hedef/classes
    [[ $dosya == $aar/test/* ]] && sinif=$hedef/test-classes
    for jar in "$acik"/classes.jar "$acik"/libs/*.jar; do
        [ -f "$jar" ] && python3 -m zipfile -e "$jar" "$sinif"
    done
    paketler+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$acik/AndroidManifest.xml" | head -n1)")
    if [ -d "$acik/res" ]; then
        # aapt 1 knows neither the <id name=".."/> shorthand nor android:lStar.
        find "$acik/res" -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
            -e 's#<id name="([^"]*)"\s*>\s*</id>#<item type="id" name="\1"/>#g' \
            -e 's#android:lStar="[^"]*"##g' -e '/<attr name="android:lStar" *\/>/d' {} +
        kaynaklar+=(-S "$acik/res")
    fi
done
ekler=$(IFS=:; echo "${paketler[*]}")
# Debian's framework-res predates android:dataExtractionRules (API 31); aapt gets a copy without it,
# Robolectric reads the manifest itself.
sed 's/android:dataExtractionRules="[^"]*"//' src/main/AndroidManifest.xml > $hedef/AndroidManifest.xml
aapt package -f -m --auto-add-overlay \
    -M $hedef/AndroidManifest.xml -S src/main/res "${kaynaklar[@]}" -A src/main/assets \
    -I "$1" -J $hedef/generated-sources/r --extra-packages "$ekler" -F $hedef/kaynaklar.apk
rm -f $hedef/generated-sources/r/tr/norrotro/pdf/R.java
cat > $hedef/test-classes/com/android/tools/test_config.properties <<EOT
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$hedef/kaynaklar.apk
android_custom_package=tr.norrotro.pdf
EOT
