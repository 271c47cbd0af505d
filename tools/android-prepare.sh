#!/usr/bin/env bash
# Does what the Android Gradle plugin would do for this Maven build: puts the classes of every unpacked
# AAR (target/aars, from maven-dependency-plugin) into target/classes, links the app's and the AARs'
# resources with Debian's aapt (R.java for each package, and the resource APK), and writes the
# test_config.properties through which Robolectric finds the manifest and resources.
set -euo pipefail
T=$1
BASE=$(cd "$T/.." && pwd)
AARS=$T/aars
mkdir -p "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
if [ ! -f "$T/classes/.aars-unpacked" ]; then
  for aar in "$AARS"/*.aar; do
    unzip -qo "$aar" 'classes.jar' 'libs/*' 'res/*' AndroidManifest.xml -d "${aar%.aar}" || true
  done
  for jar in "$AARS"/*/classes.jar "$AARS"/*/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/MANIFEST.MF' -d "$T/classes"
  done
  touch "$T/classes/.aars-unpacked"
fi
# framework-res.apk is API 29: drop the attributes newer than it that AAR resources name, and write
# the <id> tag that this aapt does not know as <item type="id">.
grep -rlE 'android:(lStar)|<id ' "$AARS"/*/res 2>/dev/null | xargs -r sed -i -E '/android:(lStar)/d; s/<id name="([^"]*)"/<item type="id" name="\1"/' || true
args=() packages=()
for dir in "$AARS"/*/; do
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && args+=(-S "$dir/res")
  [ -f "$dir/AndroidManifest.xml" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$BASE/src/main/AndroidManifest.xml" -S "$BASE/src/main/res" "${args[@]}" \
  --extra-packages "$(printf '%s\n' "${packages[@]}" | grep -v '^ru\.noties' | sort -u | paste -sd:)" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" -F "$T/resources.apk"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.apk
android_custom_package=com.study.kaoyanbuddy
PROPS
