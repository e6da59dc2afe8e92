#!/usr/bin/env bash
# Resource step of the Maven build (phase generate-sources): unpacks the AARs that
# maven-dependency-plugin copied to target/aar, rewrites their resources for Debian's aapt v1,
# then has aapt write R for the app and every library package, and the resource package that
# Robolectric loads (target/classes/com/android/tools/test_config.properties).
set -euo pipefail
top=$(cd "$(dirname "$0")/.." && pwd)
target=${1:-$top/target}
framework=${2:-/usr/share/android-framework-res/framework-res.apk}
aar=$target/aar
mkdir -p "$target/classes" "$target/generated-sources/r" "$aar/extra/res/values"

packages=()
res_args=()
for f in "$aar"/*.aar; do
    name=$(basename "$f" .aar)
    dir=$aar/$name
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -q -o "$f" 'res/*' AndroidManifest.xml -d "$dir" 2>/dev/null || true
        unzip -q -o "$f" classes.jar -d "$dir" 2>/dev/null || true
        python3 "$top/scripts/aapt1-res.py" "$dir/res"
    fi
    # kotlinc and javac see the output directory on their classpath (META-INF holds the Kotlin
    # module files that let kotlinc find top-level functions).
    [ -f "$dir/classes.jar" ] && unzip -qq -o "$dir/classes.jar" -d "$target/classes"
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
done
cat > "$aar/extra/res/values/attrs.xml" <<'XML'
<?xml version="1.0" encoding="utf-8"?>
<resources><attr name="android_lStar" format="float"/></resources>
XML

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
    -M "$top/src/main/AndroidManifest.xml" -S "$top/src/main/res" "${res_args[@]}" -S "$aar/extra/res" \
    -A "$top/src/main/assets" -I "$framework" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"

mkdir -p "$target/classes/com/android/tools"
cat > "$target/classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_merged_assets=$top/src/main/assets
android_custom_package=net.priredex.www.priredex
PROPS
