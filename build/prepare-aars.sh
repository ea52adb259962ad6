#!/bin/sh
# Unpacks the Android libraries (aar) that Maven copied to target/aars: their classes go
# into target/classes, their resources join the app's, and Debian's aapt makes R.java for
# the app and for each library that has resources.
set -e
cd "$(dirname "$0")/.."
T=target
rm -rf $T/aar-unpacked $T/generated-sources/r
mkdir -p $T/aar-unpacked $T/classes $T/generated-sources/r
RES=""
PKGS=""
for aar in $T/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar-unpacked/$name
  mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then
    (cd $T/classes && unzip -qo "../../$dir/classes.jar" -x 'META-INF/*')
  fi
  if [ -s "$dir/R.txt" ] && [ -d "$dir/res" ]; then
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
      -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' \
      -e '/<attr name="android:lStar"\/>/d' {} +
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    RES="$RES -S $dir/res"
    PKGS="$PKGS${PKGS:+:}$pkg"
  fi
done
# Test-only libraries (Robolectric's androidx.test monitor) go to the test classes.
mkdir -p $T/test-classes
for aar in $T/test-aars/*.aar; do
  [ -f "$aar" ] || continue
  dir=$T/aar-unpacked/test-$(basename "$aar" .aar)
  mkdir -p "$dir"
  unzip -qo "$aar" classes.jar -d "$dir"
  (cd $T/test-classes && unzip -qo "../../$dir/classes.jar" -x 'META-INF/*')
done
ASSETS=""
[ -d src/main/assets ] && ASSETS="-A src/main/assets"
RESMAIN=""
[ -d src/main/res ] && RESMAIN="-S src/main/res"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml $RESMAIN $RES $ASSETS \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$PKGS" -J $T/generated-sources/r -F $T/resources.ap_
CORE_R=$T/generated-sources/r/androidx/core/R.java
if [ -f $CORE_R ]; then
  sed -i 's/^\(\s*public static \(final \)\?int ColorStateListItem_lStar\s*=\s*\([0-9]*\);\)/\1 public static final int ColorStateListItem_android_lStar = \3;/' $CORE_R
fi
mkdir -p $T/test-classes/com/android/tools
ROOT=$(pwd)
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' \
  "$ROOT/$T/resources.ap_" "$ROOT/src/main/AndroidManifest.xml" \
  > $T/test-classes/com/android/tools/test_config.properties
