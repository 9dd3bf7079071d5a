#!/usr/bin/env bash
# The Android steps that Maven lacks, run by the pom's antrun executions.
#   main: unpacks the main AARs' classes into target/classes and links src/main/res with every
#         AAR's res through Debian's aapt: the resource package for Robolectric plus the AARs' R
#         classes (the app's own R stays the committed src/main/java/com/evsatra/exoavt/R.java).
#   test: unpacks the test AARs' classes into target/test-classes and writes the
#         test_config.properties that points Robolectric at the manifest and resource package.
set -euo pipefail
base=$1 mode=$2
target=$base/target
classes=$target/classes
[ "$mode" = test ] && classes=$target/test-classes
unpacked=$target/aars/$mode-unpacked
rm -rf "$unpacked"
mkdir -p "$unpacked" "$classes"
for aar in "$target/aars/$mode"/*.aar; do
  [ -f "$aar" ] || continue
  dir=$unpacked/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
  done
done

if [ "$mode" = test ]; then
  mkdir -p "$classes/com/android/tools"
  cat > "$classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/exoavt.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.evsatra.exoavt
EOF
  exit 0
fi

resources=()
packages=()
for dir in "$unpacked"/*; do
  if [ -d "$dir/res" ]; then
    # aapt 1 reads neither aapt2's <id name="x"/> shorthand nor the API 31 attribute android:lStar.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
      -e '/<attr name="android:lStar"/d' {} +
    resources+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
rm -rf "$target/generated-sources/r"
mkdir -p "$target/generated-sources/r"
aapt package -f --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${resources[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -F "$target/exoavt.ap_" -m -J "$target/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
rm "$target/generated-sources/r/com/evsatra/exoavt/R.java"
