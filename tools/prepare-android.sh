#!/usr/bin/env bash
# Run by the build (maven-antrun-plugin): unpacks the AARs that Maven copied to target/aar, links
# their resources and the app's with Debian's aapt into target/resources.ap_, compiles the R
# classes and builds the native stand-ins of stubs/ into target/native.
# Usage: tools/prepare-android.sh TARGET_DIR JAVA_HOME
set -euo pipefail
target=$(cd "$1" && pwd)
java_home=$2
work=$target/aar-unpacked
generated=$target/generated-sources/r
rm -rf "$work" "$generated"
mkdir -p "$work/ids/values" "$generated" "$target/classes" "$target/test-classes" "$target/native"

resources=()
packages=()
for aar in "$target"/aar/*/*.aar; do
    scope=$(basename "$(dirname "$aar")")
    unpacked=$work/$(basename "$aar" .aar)
    mkdir -p "$unpacked"
    (cd "$unpacked" && jar xf "$aar")
    classes=$target/classes
    [ "$scope" = test ] && classes=$target/test-classes
    for jar in "$unpacked"/classes.jar "$unpacked"/libs/*.jar; do
        [ -f "$jar" ] && (cd "$classes" && jar xf "$jar" && rm -rf META-INF)
    done
    [ "$scope" != test ] && [ -d "$unpacked/res" ] || continue
    # aapt1 reads neither API 30+ folders nor <id name=""/> nor formats on redeclared android: attrs.
    find "$unpacked/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)' -exec rm -rf {} +
    find "$unpacked/res" -path '*/values*/*.xml' -exec sed -i -E \
        -e 's/<id name="([^"]*)"\s*\/>/<item type="id" name="\1"\/>/g' \
        -e 's/(<attr name="android:[^"]*")\s+format="[^"]*"/\1/g' \
        -e 's/<attr format="[^"]*"\s+(name="android:)/<attr \1/g' {} +
    resources+=(-S "$unpacked/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$unpacked/AndroidManifest.xml" | head -n 1)")
done

# Ids that layouts reference with @id/ before any @+id/ creates them.
{
    echo '<resources>'
    grep -rhoE '@id/[A-Za-z0-9_]+' "$work"/*/res | sort -u | sed -E 's|@id/(.*)|<item type="id" name="\1"/>|'
    echo '</resources>'
} > "$work/ids/values/ids.xml"

own=()
[ -d src/main/res ] && own=(-S src/main/res)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    "${own[@]}" "${resources[@]}" -S "$work/ids" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$generated" -F "$target/resources.ap_"
find "$generated" -name R.java -print0 | xargs -0 javac -nowarn -d "$target/classes"

for stub in stubs/*.c; do
    gcc -O2 -Wall -shared -fPIC -pthread -I"$java_home/include" -I"$java_home/include/linux" \
        -o "$target/native/lib$(basename "$stub" .c).so" "$stub"
done
