#!/usr/bin/env bash
# Android build steps Maven lacks: unpacks the AARs that copy-dependencies put in target/aars onto
# the class paths, makes R and the resource apk with Debian's aapt, and tells Robolectric where
# they are.
set -euo pipefail
top=$(pwd)
target=$top/target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" "$target/aar"

res_args=()
packages=()
unpack() { # aar, classes folder
    local name dir
    name=$(basename "$1" .aar)
    dir=$target/aar/$name
    rm -rf "$dir" && mkdir -p "$dir"
    (cd "$dir" && jar xf "$1")
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && (cd "$2" && jar xf "$jar")
    done
    rm -rf "$2/META-INF"
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && [ "$2" = "$target/classes" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
}

for aar in "$target"/aars/main/*.aar; do
    unpack "$aar" "$target/classes"
done
for aar in "$target"/aars/test/*.aar; do
    [ -f "$target/aars/main/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes"
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f --auto-add-overlay --no-version-vectors \
    -M "$top/src/main/AndroidManifest.xml" -S "$top/src/main/res" "${res_args[@]}" \
    -A "$top/src/main/assets" -I "$framework" -m -J "$target/generated-sources/r" \
    --extra-packages "$extra" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/resources.ap_
android_merged_manifest=$top/src/main/AndroidManifest.xml
EOF

# The stand-in server's certificate, also the JVM's trust store, and the hosts file that points
# the app's servers at it (see stubs/server).
hosts="www.googleapis.com www.youtube.com api.soundcloud.com i.ytimg.com"
if [ ! -f "$target/standin.p12" ]; then
    san=$(printf 'dns:%s,' $hosts localhost)
    keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=standin \
        -ext "SAN=${san%,}" -keystore "$target/standin.p12" -storetype PKCS12 \
        -storepass standin -keypass standin
fi
echo "127.0.0.1 $hosts localhost" > "$target/hosts"
