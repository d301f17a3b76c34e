#!/usr/bin/env bash
# Puts the AARs' classes on the class paths and makes R and the resources file with aapt.
# Called by Maven in generate-sources with the build directory.
set -euo pipefail
target=$1
gen=$target/generated-sources/r
mkdir -p "$target/classes" "$target/test-classes" "$gen"
res=(-S src/main/res) packages=()
for kind in aars aars-test; do
  dest=$target/classes; [[ $kind == aars-test ]] && dest=$target/test-classes
  for file in "$target/$kind"/*.aar; do
    aar=${file%.aar}
    [[ -d $aar ]] || unzip -qo "$file" -d "$aar"
    [[ -f $aar/classes.jar && ! -f $aar/.unzipped ]] && unzip -qo "$aar/classes.jar" -d "$dest" && touch "$aar/.unzipped"
    if [[ $kind == aars && -d $aar/res && -n $(ls -A "$aar/res") ]]; then
      res+=(-S "$aar/res")
      packages+=("$(grep -o 'package="[^"]*"' "$aar/AndroidManifest.xml" | cut -d'"' -f2)")
    fi
  done
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  --extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$gen" -F "$target/resources.ap_"
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.lormetia.music
PROPS
