#!/usr/bin/env bash
# Run by the build (generate-sources): unpacks the AndroidX AARs into target/classes, links
# src/main/res with their resources into target/hdrezka.apk (aapt v1) and compiles their R classes.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf "$t/aar" "$t/gen" "$t/lstar"
mkdir -p "$t/aar" "$t/gen" "$t/classes" "$t/lstar/res/values"

res=(-S src/main/res)
packages=()
for aar in "$t"/aars/*.aar; do
    dir="$t/aar/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$t/classes"
    done
    if [ -d "$dir/res" ]; then
        # aapt v1 does not know the aapt2 shorthand <id name="x"/>.
        find "$dir/res" -path '*/values*' -name '*.xml' \
            -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
        res+=(-S "$dir/res")
        if [ -s "$dir/R.txt" ]; then
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    fi
done

# Debian's framework-res.apk is API 29: android:lStar (used by androidx.core) and
# android:dataExtractionRules (used by the manifest) are API 31, so they stand beside it.
cat > "$t/lstar/AndroidManifest.xml" <<'EOF'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
EOF
cat > "$t/lstar/res/values/attrs.xml" <<'EOF'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x01010647"/>
    <attr name="dataExtractionRules" format="reference"/>
    <public type="attr" name="dataExtractionRules" id="0x0101063e"/>
</resources>
EOF
aapt package -f -x -M "$t/lstar/AndroidManifest.xml" -S "$t/lstar/res" -F "$t/lstar/lstar.apk"

extra=$(printf '%s\n' "${packages[@]}" | grep -vx androidx.core | sort -u | paste -sd:)
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk -I "$t/lstar/lstar.apk" \
    -F "$t/hdrezka.apk" -m -J "$t/gen" --custom-package androidx.core --extra-packages "$extra"
javac -nowarn -d "$t/classes" $(find "$t/gen" -name R.java)
