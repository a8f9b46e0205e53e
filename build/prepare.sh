#!/usr/bin/env bash
# Build step, run by Maven at generate-sources (argument: the JDK's java.home):
# copies the sources that the build compiles (src/main/java less build-excludes.txt), unpacks the
# AARs' classes into target/classes, makes R and target/resources.ap_ with Debian's aapt, and
# builds the native stand-ins of stubs/native with gcc for this machine.
set -euo pipefail
JDK=${1:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
# Packages whose R the project's own code imports, beside the manifest's.
OWN_PACKAGES=com.drabenex.xmediator.core

rm -rf "$T/main-sources" "$T/generated-sources/r"
mkdir -p "$T/classes" "$T/aar" "$T/generated-sources/r" "$T/native"
cp -r src/main/java "$T/main-sources"
grep -v '^[[:space:]]*\(#\|$\)' build-excludes.txt | while read -r path; do rm -rf "$T/main-sources/$path"; done

# Attributes that Debian's aapt (framework API 29) knows; AAR resources using newer ones are trimmed.
[ -s "$T/framework-attrs.txt" ] || aapt dump resources "$FRAMEWORK" \
    | sed -n 's/.*android:attr\/\([A-Za-z_]*\).*/\1/p' | sort -u > "$T/framework-attrs.txt"

res_args=()
packages=$OWN_PACKAGES
for aar in "$T"/aars/*.aar; do
    [ -f "$aar" ] || continue
    dir="$T/aar/$(basename "$aar" .aar)"
    # copy-dependencies keeps the repository's file times, so a changed version is told by its stamp.
    stamp=$(stat -c %s.%Y "$aar")
    if [ "$(cat "$dir/.stamp" 2>/dev/null)" != "$stamp" ]; then
        rm -rf "$dir"
        unzip -q -o "$aar" -d "$dir"
        echo "$stamp" > "$dir/.stamp"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$T/classes" -x 'META-INF/MANIFEST.MF'
        done
        [ -d "$dir/res" ] && python3 build/fix-aar-res.py "$dir/res" "$T/framework-attrs.txt"
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
    fi
done

aapt package -f -m --auto-add-overlay -J "$T/generated-sources/r" -M src/main/AndroidManifest.xml \
    -I "$FRAMEWORK" -F "$T/resources.ap_" -S src/main/res "${res_args[@]}" --extra-packages "$packages"

# The https certificate of the stand-in identity provider (stubs/java/identityprovider); the tests trust it.
[ -f "$T/identity-provider.p12" ] || "$JDK/bin/keytool" -genkeypair -keystore "$T/identity-provider.p12" \
    -storepass changeit -alias provider -keyalg RSA -dname CN=127.0.0.1 -ext san=ip:127.0.0.1 -validity 3650

for c in stubs/native/*.c; do
    [ -f "$c" ] || continue
    so="$T/native/lib$(basename "$c" .c).so"
    [ "$so" -nt "$c" ] || gcc -shared -fPIC -I"$JDK/include" -I"$JDK/include/linux" -o "$so" "$c"
done
