#!/usr/bin/env bash
# Run by the pom in generate-sources, after the AARs were copied to target/aar/{main,test}:
# unpacks each AAR, puts its classes on the main or test class path, packs src/main/res with every
# AAR's res and assets into target/resources.ap_ with Debian's aapt, writes the libraries' R
# classes, and points Robolectric at the apk and the manifest.
set -euo pipefail
cd "$(dirname "$0")"
T=target
rm -rf $T/aar-x $T/assets $T/generated-sources/r
mkdir -p $T/aar-x $T/assets $T/generated-sources/r $T/classes $T/test-classes/com/android/tools
res=(); pkgs=()
for scope in main test; do
  out=$T/classes; [ $scope = test ] && out=$T/test-classes
  for aar in $T/aar/$scope/*.aar; do
    name=$(basename "$aar" .aar)
    [ $scope = test ] && [ -e $T/aar/main/$name.aar ] && continue
    d=$T/aar-x/$name; mkdir -p "$d"; unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d $out; done
    if [ -d "$d/res" ]; then
      # aapt v1 knows the framework of API 29: it lacks lStar and wants ids as items.
      find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -e '/<attr name="android:lStar"/d' \
        -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
      res+=(-S "$d/res")
    fi
    [ -d "$d/assets" ] && cp -r "$d/assets/." $T/assets/
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  done
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" -A $T/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
# The committed R.java is the app's only R.
rm -f $T/generated-sources/r/hu/talvavio/futarfigyelo/R.java
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=hu.talvavio.futarfigyelo\n' \
  "$PWD/$T/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > $T/test-classes/com/android/tools/test_config.properties
