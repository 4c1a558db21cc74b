#!/usr/bin/env bash
# Android side of the Maven build (run by exec-maven-plugin in generate-sources):
#  1. the JNI stand-in (stubs/native) compiled for this machine into target/native, beside links
#     from crypto_rdx and ssl_rdx to Debian's OpenSSL;
#  2. the classes of each AAR put where javac and the tests find them;
#  3. aapt: src/main/res with the AARs' res/ into target/resources.ap_ and the AARs' R classes,
#     plus the test config that tells Robolectric where the resource APK and manifest are.
set -euo pipefail
target=$1
root=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk

native=$target/native
mkdir -p "$native"
java_home=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
gcc -shared -fPIC -O2 -Wall -I"$java_home/include" -I"$java_home/include/linux" \
    -o "$native/libnative-lib.so" "$root"/stubs/native/*.c
libdir=/usr/lib/$(gcc -print-multiarch)
ln -sf "$libdir/libcrypto.so.3" "$native/libcrypto_rdx.so"
ln -sf "$libdir/libssl.so.3" "$native/libssl_rdx.so"

# each AAR unpacked beside itself; its classes go with the app's (the tests' AARs: to a folder
# that surefire adds to the test class path)
for dir in aars test-aars; do
    classes=$target/classes
    [ $dir = test-aars ] && classes=$target/test-aar-classes
    mkdir -p "$classes"
    for file in "$target/$dir"/*.aar; do
        rm -rf "${file%.aar}"
        unzip -qo "$file" -d "${file%.aar}"
        [ -f "${file%.aar}/classes.jar" ] && unzip -qo "${file%.aar}/classes.jar" -d "$classes"
    done
done

res=(-S "$root/src/main/res")
packages=()
for file in "$target"/aars/*.aar; do
    aar=${file%.aar}
    [ -d "$aar/res" ] && res+=(-S "$aar/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)
    # androidx.viewpager keeps the R class that the sources ship
    [ "$pkg" != androidx.viewpager ] && packages+=("$pkg")
done
gen=$target/generated-sources/r
rm -rf "$gen"
mkdir -p "$gen"
aapt package -f --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" "${res[@]}" -I "$framework" \
    -F "$target/resources.ap_" -m -J "$gen" --extra-packages "$(IFS=:; echo "${packages[*]}")"
# the app's own R ships with the sources, its ids pinned by res/values/public.xml
rm -f "$gen/com/calmeria/rd/kiosk/hw/devbox/R.java"

config=$target/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.calmeria.rd.kiosk.hw.devbox
PROPS
