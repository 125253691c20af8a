#!/usr/bin/env bash
# Unpacks the AARs (their classes onto the class path, their res for aapt), merges the assets with
# the stand-in ones from stubs/, makes R and the resources apk with Debian's aapt, the test config
# that points Robolectric at them, and the stand-in servers' TLS key (see stubs/server).
set -euo pipefail
cd "$(dirname "$0")"
t=$PWD/target
rm -rf "$t/aar" "$t/assets"
mkdir -p "$t/aar" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r" "$t/assets"
res=()
pkgs=()
for scope in main test; do
    out=$t/classes
    [ "$scope" = test ] && out=$t/test-classes
    for a in "$t/aars/$scope"/*.aar; do
        [ -f "$a" ] || continue
        d=$t/aar/$(basename "$a" .aar)
        unzip -qo "$a" -d "$d"
        for j in "$d"/classes.jar "$d"/libs/*.jar; do
            [ -f "$j" ] && unzip -qo "$j" -d "$out"
        done
        [ "$scope" = main ] || continue
        if [ -d "$d/res" ]; then
            # aapt v1 rejects <id name="x"/> in values.
            { grep -rl "<id name=" "$d/res" || true; } | xargs -r sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g'
            res+=(-S "$d/res")
        fi
        if [ -s "$d/R.txt" ]; then
            pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
        fi
    done
done
cp -r src/main/assets/. ../stubs/game-assets/. "$t/assets/"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
    -A "$t/assets" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -J "$t/generated-sources/r" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=net.telvira.pojavlaunch
PROPS
if [ ! -f "$t/stub-tls.p12" ]; then
    keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 30 -dname CN=api.example \
        -ext SAN=dns:api.example,dns:auth.launcher.example,dns:cdn.launcher.example \
        -keystore "$t/stub-tls.p12" -storetype PKCS12 -storepass changeit -keypass changeit 2>/dev/null
fi
