#!/bin/bash
# Called by the pom (generate-sources) after the AARs were copied to target/aar. Does what the
# Android Gradle plugin would: AAR classes onto the class path (unpacked into target/classes, which
# kotlinc, javac and Surefire all read), one resource apk from the app's and the libraries'
# resources, the libraries' R classes, and the file through which Robolectric finds the app.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
A=$T/android
mkdir -p "$T/classes" "$T/test-classes/com/android/tools"

for aar in "$T"/aar/*.aar; do
    d=${aar%.aar}
    [ -d "$d" ] && continue  # unpacked by an earlier build
    unzip -qo "$aar" -d "$d.tmp"
    for jar in "$d.tmp"/classes.jar "$d.tmp"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$T/classes"
    done
    [ -d "$d.tmp/res" ] && python3 scripts/fix-res.py "$d.tmp/res"
    mv "$d.tmp" "$d"
done

# aapt again only when the manifest or the app's resources changed.
if [ ! -f "$A/resources.apk" ] || [ -n "$(find src/main/AndroidManifest.xml src/main/res -newer "$A/resources.apk" | head -1)" ]; then
    res=() pkgs=()
    # An AAR's R.txt holds its dependencies' resources too: the largest first puts consumers
    # before their dependencies, so their overrides win.
    for d in $(wc -l "$T"/aar/*/R.txt | sort -rn | awk '$1 > 0 && $2 != "total" {print $2}' | xargs -n1 dirname); do
        [ -d "$d/res" ] && res+=(-S "$d/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
    done
    rm -rf "$A/gen" "$A/resources.apk"
    mkdir -p "$A/gen"
    # API 29's aapt knows no android:dataExtractionRules (API 31); Robolectric reads the full manifest.
    grep -v dataExtractionRules src/main/AndroidManifest.xml > "$A/AndroidManifest.xml"
    aapt package -f -m --auto-add-overlay --no-version-vectors -M "$A/AndroidManifest.xml" \
        -S src/main/res "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk \
        --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$A/gen" -F "$A/resources.apk.tmp"
    # The app's R is the given src/main/java/com/solvirio/app/R.java (public.xml pins its ids).
    rm "$A/gen/com/solvirio/app/R.java"
    # androidx.core reads android:lStar's index, which fix-res.py dropped: point it at app:lStar.
    sed -i 's/^\( *public static final int ColorStateListItem_\)\(lStar = [0-9]*;\)/&\n\1android_\2/' \
        $(find "$A/gen" -name R.java)
    javac -nowarn -encoding UTF-8 -d "$T/classes" $(find "$A/gen" -name R.java)
    mv "$A/resources.apk.tmp" "$A/resources.apk"
fi

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$A/resources.apk
android_custom_package=com.solvirio.app
PROPS
