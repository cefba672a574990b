#!/bin/bash
# Unpacks the AAR libraries and links the app's resources with theirs, as Robolectric reads them.
# res/values/public.xml is written first: it pins each resource that res/ defines to the id that
# src's R.java gives it, so the linked table and the project's own R classes agree.
set -euo pipefail
t=target
rjava=src/main/java/com/norrevik/mobile/R.java
public_ids() {
  local res=src/main/res
  {
    grep -rhoE '<(string|color|dimen|style|bool|integer|array|string-array|integer-array|plurals) name="[^"]+"' $res/values* 2>/dev/null \
      | sed -E 's/<(string-array|integer-array)/<array/; s/<([a-z]+) name="([^"]+)"/\1 \2/' || true
    grep -rhoE '<item type="id" name="[^"]+"' $res/values* 2>/dev/null | sed -E 's/.*name="([^"]+)"/id \1/' || true
    for f in $res/*/*.*; do
      d=$(basename "$(dirname "$f")"); case "$d" in values*) continue;; esac
      n=$(basename "$f"); echo "${d%%-*} ${n%%.*}"
    done
  } | sort -u | while read -r type name; do
    field=${name//./_}
    id=$(awk -v c="$type" -v f="$field" '$0 ~ "static final class " c " " {in_c=1; next}
      in_c && /static final class/ {in_c=0}
      in_c && $0 ~ "int " f " = " {sub(/;.*/, ""); print $NF; exit}' $rjava)
    if [ -n "$id" ]; then echo "    <public type=\"$type\" name=\"$name\" id=\"$id\"/>"; fi
  done
}
# aapt v1 counts an id as defined for public.xml only where values/ declares it: ids.xml does so
# for every @+id of the layouts.
{ echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'
  grep -rhoE '@\+id/[A-Za-z0-9_]+' src/main/res | sed 's#@+id/##' | sort -u | sed 's#.*#    <item type="id" name="&"/>#' || true
  echo '</resources>'; } > src/main/res/values/ids.xml
{ echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'; public_ids; echo '</resources>'; } > $t/public.xml.tmp
mv $t/public.xml.tmp src/main/res/values/public.xml
rm -rf $t/aar-x $t/generated-sources/r && mkdir -p $t/aar-x $t/generated-sources/r $t/classes $t/test-classes/com/android/tools
S=() packages=()
for aar in $t/aar/*.aar; do
  d=$t/aar-x/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d $t/classes
  if [ -d "$d/res" ]; then
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    S+=(-S "$d/res")
    [ -s "$d/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${S[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r --extra-packages "$extra" -F $t/resources.ap_
# the AML core's stand-in (built by the pom from stubs/native) where the app looks for it in its APK
mkdir -p $t/apk-lib/lib/arm64-v8a && cp $t/libAML.so $t/apk-lib/lib/arm64-v8a/
(cd $t/apk-lib && aapt add ../resources.ap_ lib/arm64-v8a/libAML.so >/dev/null)
# the project's own R classes stay in src/main/java with their ids
rm -f $t/generated-sources/r/com/norrevik/mobile/R.java $t/generated-sources/r/androidx/lifecycle/viewmodel/savedstate/R.java
cat > $t/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.norrevik.mobile
P
