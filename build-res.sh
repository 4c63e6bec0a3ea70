# Unpacks the AAR dependencies, compiles the resources with Debian's aapt into R and a resource
# package, and points Robolectric at them.
set -e
T=target
S=""; P=""
mkdir -p $T/classes $T/generated-sources/r src/main/assets
for f in $T/aars/*.aar; do
  d=${f%.aar}; mkdir -p $d; (cd $d && unzip -qo ../$(basename $f))
  [ -f $d/classes.jar ] && (cd $T/classes && unzip -qo ../../$d/classes.jar -x 'META-INF/*')
  if [ -d $d/res ] && [ -n "$(ls $d/res)" ]; then S="$S -S $d/res"; P="$P:$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2)"; fi
done
aapt package -f -m -J $T/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res $S -A src/main/assets --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk --extra-packages ${P#:} -F $T/resources.ap_
mkdir -p $T/test-classes/com/android/tools
# Robolectric's own AAR dependencies (androidx.test) go on the test classpath only.
for f in $T/test-aars/*.aar; do
  [ -f "$f" ] && unzip -qo -p "$f" classes.jar > $T/test-aar.jar && (cd $T/test-classes && unzip -qo ../test-aar.jar -x 'META-INF/*')
done
cat > $T/test-classes/com/android/tools/test_config.properties <<EOP
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.meldelia.bharatiya_janata_party_election_tool
EOP
