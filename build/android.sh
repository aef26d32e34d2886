#!/usr/bin/env bash
# Build step (called by Maven at generate-sources): unpacks the AARs that Maven copied to
# target/aars, putting their classes into target/classes; builds the app's resources together with
# the AARs' own with Debian's aapt into target/resources.ap_, writing the R classes of the library
# packages; and tells Robolectric where the manifest and the resources are.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes/com/android/tools" "$t/generated-sources/r"
res=(); pkgs=()
for f in "$t"/aars/*.aar; do
  d=$t/aar/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$t/classes"
  done
  if [ -s "$d/R.txt" ] && [ -d "$d/res" ]; then
    # framework-res is API 29: rewrite what its aapt can't read.
    find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
      -e 's/ android:lStar="[^"]*"//g' -e '/<attr name="android:lStar"/d' {} +
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res \
  "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
  -J "$t/generated-sources/r" -F "$t/resources.ap_"
# The app's own R.java is the checked-in one (res/values/public.xml keeps its ids).
rm -f "$t/generated-sources/r/com/fendedex/backup/R.java"
cat > "$t/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.fendedex.backup
PROPS
