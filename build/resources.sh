#!/usr/bin/env bash
# Puts the Android libraries (AARs, copied to BUILD/aars by maven-dependency-plugin) on the class path
# and packages the app's manifest, res and assets with theirs into the resource apk that Robolectric
# reads. Needs Debian's aapt and android-framework-res.
set -euo pipefail
cd "$(dirname "$0")/.."
root=$(pwd)
build=${1:-target}
case $build in /*) ;; *) build=$root/$build ;; esac
work=$build/aar-unpacked
rm -rf "$work" "$build/generated-sources/r"
mkdir -p "$work" "$build/classes" "$build/generated-sources/r" "$build/test-classes/com/android/tools"

res_args=()
packages=()
for aar in "$build"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$work/$name
  mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  # Their classes reach the compile and test class paths through the output directory.
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$build/classes" -x "META-INF/MANIFEST.MF" "module-info.class" "META-INF/versions/*" 2>/dev/null || true
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # Android 10's aapt knows neither the <id name=".."/> shorthand nor android:lStar.
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E \
      -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar"\s*/>##g' {} +
    find "$dir/res" -name '*.xml' -exec sed -i -E 's#\s+android:lStar="[^"]*"##g' {} +
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

extra=$(IFS=:; echo "${packages[*]}")
# Android 10's aapt knows no camera or microphone service type (API 30): its copy goes without them,
# and startForeground gives OngoingCallService its types.
sed -E 's#\s+android:foregroundServiceType="[^"]*"##' src/main/AndroidManifest.xml > "$work/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay \
  -M "$work/AndroidManifest.xml" -S src/main/res "${res_args[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" \
  -J "$build/generated-sources/r" -F "$build/resources.ap_"

# The committed R.java files keep their ids: check that aapt gave each pinned id.
generated=$build/generated-sources/r/org/dorrenia/rn/R.java
python3 - "$generated" src/main/res/values/public.xml <<'PY'
import re, sys
generated = open(sys.argv[1]).read()
pinned = re.findall(r'<public type="(\w+)" name="(\w+)" id="(0x[0-9a-f]+)"', open(sys.argv[2]).read())
for kind, name, wanted in pinned:
    block = re.search(r'class %s \{(.*?)\n    \}' % kind, generated, re.S).group(1)
    got = re.search(r'\b%s=(0x[0-9a-f]+);' % name, block).group(1)
    if int(got, 16) != int(wanted, 16):
        sys.exit("aapt gave %s/%s %s, not the pinned %s" % (kind, name, got, wanted))
PY
# The app's own R classes are the committed sources.
rm -rf "$build/generated-sources/r/org/dorrenia"

cat > "$build/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$build/resources.ap_
android_custom_package=org.dorrenia.rn
PROPS
