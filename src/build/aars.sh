#!/bin/sh
# Unpacks the AARs that pom.xml copies into the class folders, then makes R and the resource
# table with Debian's aapt (shared/BUILD-NOTES.md) and Robolectric's test_config.properties.
set -e
T=$PWD/target
mkdir -p $T/classes $T/test-classes $T/x $T/r
res="-S src/main/res"; pkgs=""
for a in $T/aar/*.aar $T/aar-test/*.aar; do
  d=$T/x/$(basename $a .aar); out=$T/classes
  case $a in */aar-test/*) out=$T/test-classes;; esac
  rm -rf $d; unzip -qo $a -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d $out; done
  if [ $out = $T/classes ] && [ -s $d/R.txt ] && [ -d $d/res ]; then
    find $d/res -name '*.xml' -exec sed -i -e 's|<id name="\([^"]*\)"\s*/>|<item name="\1" type="id"/>|g' -e '/android:lStar/d' {} +
    res="$res -S $d/res"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
  fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml $res \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages ${pkgs#:} -J $T/r -F $T/resources.ap_
javac -nowarn -d $T/classes $(find $T/r -name '*.java')
mkdir -p $T/test-classes/com/android/tools
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.example.panicbutton\n' \
  "$PWD/src/main/AndroidManifest.xml" "$T/resources.ap_" > $T/test-classes/com/android/tools/test_config.properties
