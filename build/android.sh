#!/usr/bin/env bash
# Android part of the Maven build (generate-sources): unpacks the AARs' classes onto the class
# paths, links the project's and the AARs' resources with Debian's aapt into the resource apk that
# Robolectric loads, and writes the R classes of the AAR packages.
# Usage: android.sh <work dir> <classes dir> <test-classes dir>
set -euo pipefail
work=$1 classes=$2 test_classes=$3
base=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$framework" ] || { echo "$framework missing: apt-get install android-framework-res" >&2; exit 1; }

rm -rf "$work/aar" "$work/gen"
mkdir -p "$work/aar" "$work/gen" "$classes" "$test_classes"

# Unpacks one AAR into $work/aar/<name> and its jars into the given classes dir.
unpack() {
  local aar=$1 into=$2 dir
  dir="$work/aar/$(basename "$aar" .aar)"
  mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$into" -x 'META-INF/*'
  done
  echo "$dir"
}

runtime=$(tr ':' '\n' < "$work/aar-runtime.txt" | grep -v '^$' || true)
res_args=() packages=()
for aar in $runtime; do
  dir=$(unpack "$aar" "$classes")
  if [ -d "$dir/res" ]; then
    # aapt 1 reads neither <id name="x"/> nor a format on android: attributes.
    find "$dir/res" -path '*/values*/*.xml' -print0 | xargs -0 -r perl -0pi -e \
      's/<id name="([^"]*)"\s*\/>/<item type="id" name="$1"\/>/g;
       s/(<attr name="android:[^"]*")\s+format="[^"]*"/$1/g; s/<attr format="[^"]*"\s+(name="android:[^"]*")/<attr $1/g'
    res_args+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

# Test-only AARs (androidx.test:monitor, which Robolectric brings).
for aar in $(tr ':' '\n' < "$work/aar-test.txt" | grep -v '^$' || true); do
  grep -qxF "$aar" <<<"$runtime" || unpack "$aar" "$test_classes" >/dev/null
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res_args[@]}" \
  -A "$base/src/main/assets" \
  -I "$framework" \
  -F "$work/resources.ap_" -J "$work/gen" --output-text-symbols "$work/gen" \
  --extra-packages "$extra"

# The manifest package's own R stays uncompiled: the project reads its committed R classes.
app_package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$base/src/main/AndroidManifest.xml" | head -n 1)
rm -rf "$work/gen/${app_package//.//}"

mkdir -p "$test_classes/com/android/tools"
cat > "$test_classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$work/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
EOF
