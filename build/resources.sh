#!/usr/bin/env bash
# The resource step, run by Maven before compilation (see pom.xml): unpacks the AARs that Maven copied to
# target/aars, rewrites what Debian's aapt 1 rejects in their res/values*, puts their classes into
# target/classes, runs aapt over the app's and the AARs' resources (R.java for the app and every AAR
# package, target/resources.ap_) and writes Robolectric's test_config.properties.
set -euo pipefail
target=$(cd "$1" && pwd)
base=$(cd "$(dirname "$0")/.." && pwd)
app=com.jalvelor.android.emdad.operator
unpacked=$target/aar-unpacked
gen=$target/generated-sources/r
rm -rf "$unpacked" "$gen"
mkdir -p "$unpacked" "$gen" "$target/classes" "$target/test-classes/com/android/tools"

res=(-S "$base/src/main/res")
pkgs=()
for aar in "$target"/aars/*.aar; do
  dir=$unpacked/$(basename "$aar" .aar)
  mkdir -p "$dir"
  (cd "$dir" && jar xf "$aar")
  if [ -f "$dir/classes.jar" ]; then
    (cd "$target/classes" && jar xf "$dir/classes.jar" && rm -rf META-INF/MANIFEST.MF)
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && pkgs+=("$pkg")
  if [ -d "$dir/res" ]; then
    find "$dir/res" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r perl -0pi -e '
      s{<id\s+name="([^"]*)"\s*/>}{<item type="id" name="$1"/>}g;
      s{<attr\s+format="[^"]*"\s+(name="android:[^"]*")}{<attr $1}g;
      s{(<attr\s+name="android:[^"]*")\s+format="[^"]*"}{$1}g;
      s{<string(\s+name="[^"]*")>((?:(?!</string>).)*%s(?:(?!</string>).)*%s(?:(?!</string>).)*)</string>}{<string$1 formatted="false">$2</string>}gs;'
    res+=(-S "$dir/res")
  fi
done

extra=$(printf '%s\n' "${pkgs[@]}" | grep -v "^$app\$" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" -J "$gen" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=$app
PROPS
