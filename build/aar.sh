#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied: their classes go into target/classes (Maven
# puts no AAR on a class path), their res/ go to aapt, which makes R from src/main/res and them.
# The resource package it writes is what Robolectric reads (com/android/tools/test_config.properties).
set -euo pipefail
mkdir -p "$1"; target=$(cd "$1" && pwd)
base=$(cd "$target/.." && pwd)
aars=$target/aar
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
resdirs=() packages=()
for aar in "$aars"/files/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$aars/x/$name
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir"; mkdir -p "$dir"; (cd "$dir" && jar xf "$aar")
    # aapt (v1) takes no <id> tag in values files.
    if [ -d "$dir/res" ]; then
      { grep -rlZ '<id name=' "$dir/res" --include='*.xml' || true; } | xargs -0 -r sed -i -E 's#<id name="([^"]*)"[^/]*/>#<item type="id" name="\1"/>#g'
    fi
  fi
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && (cd "$target/classes" && jar xf "$jar")
  done
  [ -d "$dir/res" ] && resdirs+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${resdirs[@]}" \
  --extra-packages "$extra" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.valritec.bodyweightconnect
PROPS
