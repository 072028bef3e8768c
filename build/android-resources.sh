#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that copy-dependencies left in
# target/aars, puts their classes on the class path, makes the resource apk and the R classes with
# Debian's aapt, and prepares what the tests need (Robolectric's config, the site stand-in's TLS
# key pair and the hosts file that points streamhub.example at this machine).
set -euo pipefail
target="$1"
root="$(cd "$(dirname "$0")/.." && pwd)"
mkdir -p "$target/aar" "$target/classes" "$target/generated-sources/r"
res_args=() packages=()
for aar in "$target"/aars/*.aar; do
    dir="$target/aar/$(basename "$aar" .aar)"
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes" -x 'META-INF/*'
    done
    if [ -d "$dir/res" ]; then
        # aapt v1 reads neither <id name=".."/> nor the API 31 attribute android:lStar.
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
            -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' {} +
        res_args+=(-S "$dir/res")
    fi
    pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    [ -n "$pkg" ] && packages+=("$pkg")
done
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M "$root/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S "$root/src/main/res" "${res_args[@]}" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
# The app keeps its own R.java with its fixed ids.
rm -f "$target/generated-sources/r/com/belvarex/top/twa/R.java"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.belvarex.top.twa
PROPS

echo "127.0.0.1 streamhub.example" > "$target/hosts"
if [ ! -f "$target/site-trust.p12" ]; then
    rm -f "$target/site-key.p12" "$target/site.crt"
    keytool -genkeypair -alias site -keyalg RSA -keysize 2048 -validity 3650 -dname CN=streamhub.example \
        -ext SAN=dns:streamhub.example -keystore "$target/site-key.p12" -storetype PKCS12 \
        -storepass changeit -keypass changeit -noprompt
    keytool -exportcert -alias site -keystore "$target/site-key.p12" -storepass changeit -file "$target/site.crt"
    keytool -importcert -alias site -file "$target/site.crt" -keystore "$target/site-trust.p12" \
        -storetype PKCS12 -storepass changeit -noprompt
fi
