#!/usr/bin/env bash
# Run by the build in target/: opens the AARs that Maven copied into aar/SCOPE, puts
# their classes on the class path, and makes R and the resources APK with Debian's aapt.
set -e
base=$1 gen=$2
mkdir -p test-classes/com/android/tools "$gen"
res=() packages=()
for aar in aar/*/*.aar; do
  dir=aar/x/$(basename "$aar" .aar)
  mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  case $aar in aar/test/*) out=test-classes ;; *) out=classes ;; esac
  [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d $out -x 'META-INF/*'
  if [ $out = classes ]; then
    [ ! -d "$dir/res" ] || res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
# -0 tflite stores the models uncompressed, so that AssetManager.openFd can map them.
aapt package -f -m --auto-add-overlay -0 tflite -I /usr/share/android-framework-res/framework-res.apk \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" -A "$base/src/main/assets" \
  -J "$gen" --extra-packages "$(IFS=:; echo "${packages[*]}")" -F resources.ap_
# Robolectric finds the app's resources through this class path resource.
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.seltatra.mediapicker\n' \
  "$PWD/resources.ap_" "$base/src/main/AndroidManifest.xml" > test-classes/com/android/tools/test_config.properties
