#!/usr/bin/env bash
# Run by Maven at initialize. Maven puts no AAR on a class path: this unpacks the AARs that
# copy-dependencies left in target/aars, puts their classes in target/classes, links the app's and
# the libraries' resources and assets with Debian's aapt into the apk that Robolectric loads, and
# compiles the libraries' R classes (R.java in src/main stays the app's own R).
set -euo pipefail
t=target
rm -rf $t/aar $t/gen
mkdir -p $t/aar $t/classes $t/gen $t/test-classes/com/android/tools
for a in $t/aars/*.aar; do
  d=$t/aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d $t/classes; fi
done
res=()
for p in media3-session media3-exoplayer media core; do res+=(-S $t/aar/$p-[0-9]*/res); done
# androidx.core names android:lStar (API 31), which Debian's framework-res lacks
sed -i '/android:lStar/d' $t/aar/core-*/res/values/values.xml
aapt package -f --auto-add-overlay \
  --extra-packages androidx.media3.session:androidx.media3.exoplayer:androidx.media:androidx.core \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.apk -J $t/gen -m
rm $t/gen/belvazo/moodon/R.java
javac -nowarn -d $t/classes $(find $t/gen -name R.java)
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.apk
android_custom_package=belvazo.moodon
PROPS
