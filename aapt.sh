# Compiles src/main/res with each AAR's res/ into R (app, map SDK and AAR packages) and the resource
# package Robolectric reads; unpacks each AAR's classes into target/classes. Called by the pom.
set -e
cd "$(dirname "$0")"
T=target
mkdir -p $T/generated-sources/r $T/classes
ress=(); pkgs=(com.zentario.jmapandroidsdk)
for a in $T/aar/*.aar; do d=$T/aar/$(basename $a .aar)
  # Debian's aapt knows neither the <id name> tag of newer AARs nor the android:lStar attribute.
  [ -d $d ] || { unzip -qo $a -d $d; v=$d/res/values/values.xml; if [ -f $v ]; then sed -i -E -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' -e '/android:lStar/d' $v; fi; }; d=$d/
  [ -f $d/classes.jar ] && (cd $T/classes && unzip -qo ../../$d/classes.jar)
  if [ -d $d/res ] && [ -n "$(ls -A $d/res)" ]; then ress+=(-S $d/res); pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)); fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${ress[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r --extra-packages "$extra" -F $T/resources.ap_
# With android:lStar dropped, AndroidX's R lacks ColorStateListItem_android_lStar, which its colour
# inflater reads: point it at the app's own lStar attribute of the same list.
for r in $(grep -rl 'int ColorStateListItem_lStar' $T/generated-sources/r); do
  sed -i -E 's/^(\s*)public static final int ColorStateListItem_lStar = ([0-9]+);/&\n\1public static final int ColorStateListItem_android_lStar = \2;/' $r
done
mkdir -p $T/classes/com/android/tools
cat > $T/classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.dranotia.mistexperience
P
