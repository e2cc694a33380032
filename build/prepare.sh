#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AAR dependencies (their classes go where compile and
# tests see them, their resources to aapt), generates R with Debian's aapt and packs the resources for Robolectric.
# Usage: prepare.sh <target dir> <framework-res.apk>
set -euo pipefail
t=$1; fw=$2; root=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r" "$t/assets"
res=(-S "$root/src/main/res"); pkgs=()
for scope in main test; do
  out=$t/classes; [ $scope = test ] && out=$t/test-classes
  for aar in "$t/aar/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    x=$t/aar/x/$(basename "$aar" .aar)
    if [ ! -d "$x" ] || [ "$aar" -nt "$x" ]; then
      rm -rf "$x"; mkdir -p "$x"
      unzip -q -o "$aar" 'classes.jar' 'res/*' 'AndroidManifest.xml' -d "$x" 2>/dev/null || true
      [ -f "$x/classes.jar" ] && unzip -qq -o "$x/classes.jar" -d "$out" && rm -rf "$out/META-INF"
    fi
    if [ $scope = main ] && [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then
      res+=(-S "$x/res"); pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
    fi
  done
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" "${res[@]}" -I "$fw" \
  -J "$t/generated-sources/r" -F "$t/resources.ap_" ${extra:+--extra-packages "$extra"}
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_resources=$root/src/main/res
android_merged_assets=$t/assets
android_resource_apk=$t/resources.ap_
android_custom_package=com.samsung.android.knox.kpu
PROPS
