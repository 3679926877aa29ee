#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, phase generate-sources).
# Usage: android-resources.sh <basedir> <build-directory>
#  1. explodes every AAR that maven-dependency-plugin copied into
#     target/aar/{main,test}/ into target/aar/exploded/<name>/
#  2. puts the classes of main AARs into target/classes and of test-only
#     AARs into target/test-classes (so javac and surefire see them with no
#     further class path configuration)
#  3. runs aapt over the app's res/ and every AAR's res/, writing R.java for
#     the app package and for every AAR package that has resources
#     (target/generated-sources/r) and the binary resources target/resources.ap_
set -euo pipefail

basedir=$1
target=$2
framework_res=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}

for tool in aapt unzip; do
  command -v "$tool" >/dev/null || { echo "$tool not found: apt-get install -y aapt android-framework-res unzip" >&2; exit 1; }
done
[ -f "$framework_res" ] || { echo "$framework_res not found: apt-get install -y android-framework-res" >&2; exit 1; }
ls "$target"/aar/main/*.aar >/dev/null 2>&1 || { echo "no AARs in $target/aar/main (maven-dependency-plugin copy-dependencies must run first)" >&2; exit 1; }

exploded=$target/aar/exploded
gen=$target/generated-sources/r
rm -rf "$exploded" "$gen"
mkdir -p "$exploded" "$gen" "$target/classes" "$target/test-classes"

res_args=()
packages=()
for scope in main test; do
  classes_dir=$target/classes
  [ "$scope" = test ] && classes_dir=$target/test-classes
  for aar in "$target/aar/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    dir=$exploded/$name
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$classes_dir"; fi
    done
    [ "$scope" = main ] || continue
    # resources of main AARs go into the app's resource table
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      res_args+=(-S "$dir/res")
    fi
    # an AAR whose R.txt is not empty has code that uses <package>.R
    if [ -s "$dir/R.txt" ]; then
      pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
      packages+=("$pkg")
    fi
  done
done

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)

aapt package -f -m --auto-add-overlay \
  -M "$basedir/src/main/AndroidManifest.xml" \
  -I "$framework_res" \
  -S "$basedir/src/main/res" "${res_args[@]}" \
  -J "$gen" \
  --extra-packages "$extra" \
  -F "$target/resources.ap_"

echo "aapt: R.java for $(find "$gen" -name R.java | wc -l) packages, $(du -h "$target/resources.ap_" | cut -f1) resources.ap_"
