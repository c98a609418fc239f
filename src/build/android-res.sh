#!/usr/bin/env bash
# The Android build's resource step, for Maven: unpacks the AARs that the pom copied, puts their
# classes on the class paths and links the app's resources with theirs through aapt 1 into the
# library R classes and one resource apk (target/voicenotification.ap_) for Robolectric.
set -euo pipefail
target=$1
src=$(dirname "$0")/../main
aars=$target/aar
gen=$target/generated-sources/aapt

for f in "$aars"/*.aar "$target"/test-aar/*.aar; do
    rm -rf "${f%.aar}" && unzip -qo "$f" -d "${f%.aar}"
done

# aapt 1 refuses three things in these AARs' resources.
sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' "$aars"/*/res/values/values.xml
sed -i -E 's#<attr format="[^"]*" name="android:#<attr name="android:#g' "$aars"/constraintlayout-*/res/values/values.xml
sed -i 's#"@id/#"@+id/#g' "$aars"/material-*/res/layout*/*.xml

mkdir -p "$target/classes" "$target/test-classes" "$gen"
for j in "$aars"/*/classes.jar; do unzip -qo "$j" -d "$target/classes"; done
for j in "$target"/test-aar/*/classes.jar; do unzip -qo "$j" -d "$target/test-classes"; done

# Every library with resources of its own reads them from an R class in its own package.
res=() packages=()
for d in "$aars"/*/; do
    [ -d "$d/res" ] && res+=(-S "$d/res")
    [ -s "$d/R.txt" ] && packages+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
done

aapt package -f -m --auto-add-overlay -M "$src/AndroidManifest.xml" -S "$src/res" "${res[@]}" \
    -A "$src/assets" -I /usr/share/android-framework-res/framework-res.apk -J "$gen" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$target/voicenotification.ap_"

# The app's own R.java in src/main/java stays; public.xml keeps its ids.
rm "$gen/com/alpha/voicenotification/R.java"
