#!/usr/bin/env bash
# Unpacks the AARs that Maven copied, puts their classes on the class paths and links the app's
# resources with theirs through Debian's aapt: R into generated-sources/r, the resource apk and
# Robolectric's test_config.properties.
set -euo pipefail
base=$1
out=$2
fw=/usr/share/android-framework-res/framework-res.apk
unpacked=$out/aar
mkdir -p "$unpacked" "$out/classes" "$out/test-classes" "$out/generated-sources/r"

res_args=()
packages=()
for scope in compile provided runtime test; do
  [ -d "$out/aars/$scope" ] || continue
  for aar in "$out/aars/$scope"/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$unpacked/$name
    if [ ! -f "$dir/.done" ] || [ "$aar" -nt "$dir/.done" ]; then
      rm -rf "$dir"
      unzip -q -o "$aar" -d "$dir"
      if [ -d "$dir/res" ]; then
        # AAR resources are written for aapt2; rewrite what aapt v1 cannot read.
        find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
          -e 's/<id name=/<item type="id" name=/g' \
          -e 's/(<attr name="android:[^"]*") format="[^"]*"/\1/g' \
          -e 's/<attr format="[^"]*" (name="android:[^"]*")/<attr \1/g' {} +
        find "$dir/res" -path '*/layout*/*.xml' -exec sed -i -e 's/="@id\//="@+id\//g' {} +
      fi
      touch "$dir/.done"
    fi
    target=$out/classes
    [ "$scope" = test ] && target=$out/test-classes
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$target" -x 'META-INF/*' 2>/dev/null
    done
    if [ "$scope" != test ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      res_args+=(-S "$dir/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  done
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$fw" \
  -S "$base/src/main/res" "${res_args[@]}" -J "$out/generated-sources/r" \
  -F "$out/resources.ap_" --extra-packages "$extra"

package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$base/src/main/AndroidManifest.xml" | head -1)
mkdir -p "$out/test-classes/com/android/tools"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=$package
EOF
