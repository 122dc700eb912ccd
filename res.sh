#!/usr/bin/env bash
# Run by the build (pom.xml, generate-sources) with the AARs that Maven resolved: unpacks each into
# target/aar and its classes onto the class path, then makes R for the app and each library with
# Debian's aapt.
set -e
[ -x /usr/bin/aapt ] || { apt-get update -qq && apt-get install -y -qq aapt android-framework-res; }
mkdir -p target/classes target/gen
res=() pkgs=()
for aar in "$@"; do
    dir=$PWD/target/aar/$(basename "$aar" .aar)
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    [ ! -f "$dir/classes.jar" ] || (cd target/classes && jar xf "$dir/classes.jar")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    if [ -d "$dir/res" ]; then
        # aapt 10 knows neither the <id/> shorthand nor android:lStar (newer than its framework-res).
        find "$dir/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/' \
            -e 's/"android:lStar"/"android_lStar" format="float"/' {} +
        res+=(-S "$dir/res")
    fi
done
aapt package -f -m --auto-add-overlay --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J target/gen -F target/res.apk
javac -nowarn -d target/classes $(find target/gen -name '*.java')
