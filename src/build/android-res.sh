#!/usr/bin/env bash
# Maven's generate-sources step (exec-maven-plugin): $1 = project dir, $2 = target dir.
# Unpacks the classes of the AARs in target/aar-files/{main,test} into classes/test-classes,
# links res/ and assets/ with the AARs' res/ into target/resources.ap_ (aapt v1), writes the
# libraries' R.java (never app.syralix.R: that one is hand-written, its ids pinned by public.xml)
# and the test_config.properties that Robolectric reads.
set -euo pipefail
BASE=$1; T=$2
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null && command -v unzip >/dev/null && [ -f "$FW" ] \
  || { echo "needs: apt-get install aapt android-framework-res unzip" >&2; exit 1; }

rm -rf "$T/aar" "$T/generated-sources/aapt"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/aapt"

res=(); pkgs=()
for f in "$T"/aar-files/main/*.aar; do
  d="$T/aar/$(basename "$f" .aar)"; mkdir -p "$d"
  unzip -q -o "$f" -d "$d" classes.jar 'res/*' AndroidManifest.xml R.txt 'libs/*.jar' 2>/dev/null || [ -f "$d/classes.jar" ]
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qq -o "$j" -d "$T/classes" -x 'META-INF/*' 2>/dev/null; done
  if [ -d "$d/res" ]; then
    # aapt v1 knows neither aapt2's <id name=".."/> nor android:lStar (API 31, newer than framework-res);
    # lStar becomes a local attr so that R.styleable.ColorStateListItem_android_lStar still exists.
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#' {} +
    res+=(-S "$d/res")
  fi
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
for f in "$T"/aar-files/test/*.aar; do
  [ -f "$f" ] || continue
  j="$T/aar/$(basename "$f" .aar)-classes.jar"
  unzip -q -o -p "$f" classes.jar > "$j"
  unzip -qq -o "$j" -d "$T/test-classes" -x 'META-INF/*' 2>/dev/null
done

extra=$(IFS=:; echo "${pkgs[*]:1}")
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$BASE/src/main/AndroidManifest.xml" -I "$FW" \
  -S "$BASE/src/main/res" "${res[@]}" -A "$BASE/src/main/assets" \
  -F "$T/resources.ap_" -J "$T/generated-sources/aapt" \
  --custom-package "${pkgs[0]}" ${extra:+--extra-packages "$extra"}

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=app.syralix
PROPS
