#!/bin/sh
# Maven puts no AAR on a class path: this unpacks the AARs that the pom copied (classes into
# target/classes, test ones into target/test-classes), makes R with Debian's aapt from the app's
# and the AARs' resources, and tells Robolectric where the manifest and resources are.
set -e
t=${1:-target}
rm -rf $t/aar $t/gen
mkdir -p $t/aar $t/gen $t/classes $t/test-classes/com/android/tools
res=""; assets=""; pkgs=""
unpack() { # aar, classes directory
  d=$t/aar/$(basename "$1" .aar)
  unzip -q -o "$1" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$2"; done
  if [ -d "$d/res" ] && [ "$2" = $t/classes ]; then
    # aapt v1 reads neither the <id name="x"/> shorthand nor android:lStar (API 31).
    find "$d/res" -name '*.xml' -exec sed -i -e 's|<id name="\([^"]*\)"/>|<item name="\1" type="id"/>|g' -e '/android:lStar/d' {} +
    res="$res -S $d/res"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
  fi
  [ -d "$d/assets" ] && assets="$assets -A $d/assets"
  return 0
}
for f in $t/aars/*.aar; do unpack "$f" $t/classes; done
for f in $t/test-aars/*.aar; do unpack "$f" $t/test-classes; done
[ -d src/main/assets ] && assets="-A src/main/assets $assets"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res $assets \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/gen --extra-packages "${pkgs#:}" -F $t/resources.ap_
javac -nowarn -d $t/classes $(find $t/gen -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=org.melvovik.drawcomic\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/resources.ap_" > $t/test-classes/com/android/tools/test_config.properties
