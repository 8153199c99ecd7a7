#!/bin/bash
# Run by Maven (generate-sources) after dependency:copy-dependencies put the AARs in target/aar.
# Merges AAR classes into target/classes, links app + library resources with aapt (R.java for
# every package, resource apk) and writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target X=target/aar-x FW=/usr/share/android-framework-res/framework-res.apk
rm -rf $X target/generated-sources/r; mkdir -p $X target/aapt target/classes target/generated-sources/r target/test-classes/com/android/tools
RES=() PKGS=()
for aar in target/aar/*.aar; do
  d=$X/$(basename "$aar" .aar); unzip -q -o "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d target/classes; done
  if [ -n "$(find "$d/res" -type f 2>/dev/null | head -1)" ]; then
    RES+=(-S "$d/res"); PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
# aapt 1 predates the <id name="x"/> shorthand that aapt2-built AARs use.
grep -rl '<id name=' $X/*/res | xargs -r sed -i -E 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' || true
# framework-res.apk is API 29: androidx.core declares android:lStar (API 31) in a styleable. Turn it into a
# local attr of the same field name (R.styleable.ColorStateListItem_android_lStar keeps existing).
grep -rl '"android:lStar"' $X/*/res | xargs -r sed -i 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#' || true
# The API-29 framework-res knows no specialUse foreground type (API 34): aapt links a copy without it;
# Robolectric reads the real manifest (test_config.properties below).
sed 's# android:foregroundServiceType="specialUse"##' src/main/AndroidManifest.xml > target/aapt/AndroidManifest.xml
aapt package -f -m --auto-add-overlay -M target/aapt/AndroidManifest.xml $([ -d src/main/res ] && echo -S src/main/res) "${RES[@]}" -I $FW \
  -J target/generated-sources/r -F target/resources.ap_ --extra-packages "$(IFS=:; echo "${PKGS[*]}" | tr -s ':')"
# The app's own R is src/main/java/com/daltetix/qipao/R.java (res/values/public.xml pins its ids).
rm -f target/generated-sources/r/com/daltetix/qipao/R.java
cat > target/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
P
