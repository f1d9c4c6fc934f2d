#!/bin/sh
# Unpacks the AARs that maven-dependency-plugin copied onto the class paths, then makes R and the
# resource APK with Debian's aapt from the app's resources and those of the AARs.
set -e
t=target
res=""; pkgs=""
for aar in $t/aar/*/*.aar; do
    dir=$t/aar-x/$(basename "$aar" .aar)
    rm -rf "$dir"; mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
    case "$aar" in */test/*) out=$t/test-classes ;; *) out=$t/classes ;; esac
    mkdir -p $out
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && { unzip -qo "$jar" -d $out -x 'META-INF/*' || [ $? -eq 11 ]; }
    done
    [ $out = $t/classes ] || continue
    [ -d "$dir/res" ] && res="$res -S $dir/res"
    [ -s "$dir/R.txt" ] && pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
done
mkdir -p $t/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res $res \
    --extra-packages "${pkgs#:}" -J $t/generated-sources/r -F $t/resources.ap_
