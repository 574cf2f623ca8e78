#!/usr/bin/env bash
# Android steps of the Maven build, run in generate-sources (see pom.xml):
#  1. each AAR in target/aars: its classes (classes.jar and libs/*.jar) into target/classes, its
#     res/ and package name kept for aapt;
#  2. Debian's aapt makes R (com.brirotec.mpay and each --extra-packages name) and the resource
#     APK target/resources.ap_ that Robolectric runs on;
#  3. target/src: links to every source file of src/main/java and stubs/ that the exclude list
#     (BUILD_EXCLUDES, from pom.xml) leaves in; both compilers read only that tree.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target=${TARGET:-$base/target}
framework=/usr/share/android-framework-res/framework-res.apk
# The project's own R packages beside com.brirotec.mpay
own_packages="th.co.bribeza.kyc_lib:com.garrovo.my2c2psdk"

mkdir -p "$target/classes" "$target/aar-unpacked" "$target/generated-sources/r" "$target/test-classes/com/android/tools"

# 1. AARs
res_args=()
packages=$own_packages
for aar in "$target"/aars/*.aar; do
  [ -e "$aar" ] || continue
  name=$(basename "$aar" .aar)
  dir="$target/aar-unpacked/$name"
  if [ ! -f "$dir/.done" ]; then
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"
    done
    touch "$dir/.done"
  fi
  # The old support library's resources repeat AndroidX core's: its classes come in, its res/ not
  if [[ $name != support-* ]] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages="$packages:$pkg"
done

# 2. aapt
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res_args[@]}" "${assets[@]}" \
  -I "$framework" \
  -J "$target/generated-sources/r" \
  --extra-packages "$packages" \
  -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/resources.ap_
android_custom_package=com.brirotec.mpay
android_merged_manifest=$base/src/main/AndroidManifest.xml
EOF

# 3. the source tree the compilers read
rm -rf "$target/src" && mkdir -p "$target/src"
patterns=()
set -f
for p in ${BUILD_EXCLUDES:-}; do
  patterns+=("$p")
done
set +f
shopt -s globstar extglob
for root in "$base/src/main/java" "$base/stubs"; do
  [ -d "$root" ] || continue
  (cd "$root" && find . -type f \( -name '*.java' -o -name '*.kt' \) | sed 's|^\./||') | while read -r rel; do
    skip=
    if [ "$root" = "$base/src/main/java" ]; then
      for p in "${patterns[@]}"; do
        # shellcheck disable=SC2053
        [[ $rel == $p ]] && { skip=1; break; }
      done
    fi
    [ -n "$skip" ] && continue
    mkdir -p "$target/src/$(dirname "$rel")"
    ln -s "$root/$rel" "$target/src/$rel"
  done
done
