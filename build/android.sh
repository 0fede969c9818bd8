#!/usr/bin/env bash
# The Android half of the Maven build (run by exec-maven-plugin in generate-sources):
#  1. unpacks the AARs that maven-dependency-plugin copied to target/aars and puts their classes
#     into target/classes (anew each build), so that they are on every compile and test class path;
#  2. links src/main/res with every AAR's res/ against Debian's framework-res.apk (aapt2) into one
#     resource table, target/resources.ap_, and writes R for com.milavio and each library package;
#  3. stages the sources that compile (src/main/java and stubs/java, less build/excluded.txt) in
#     target/src, which the Kotlin and Java compilers read;
#  4. tells Robolectric where the manifest and the table are (test_config.properties).
# Usage: build/android.sh APP_TYPE   (contacts, dialer, merge or backup)
set -euo pipefail
cd "$(dirname "$0")/.."
APP_TYPE=${1:-contacts}
T=$PWD/target
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/aar" "$T/res-flat" "$T/lib-classes" "$T/test-classes/com/android/tools"
rm -rf "$T/generated-sources/r" "$T/src"
mkdir -p "$T/generated-sources/r" "$T/src"

res=() pkgs=()
for aar in "$T"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    # core 1.7+ declares android:lStar (API 31), which the API 29 table lacks
    find "$dir/res" -name '*.xml' -path '*values*' -exec \
      sed -i 's|<attr name="android:lStar"/>|<attr format="float" name="android_lStar"/>|' {} + 2>/dev/null || true
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -Z1 "$jar" | grep '\.class$' >/dev/null && unzip -q -o "$jar" -d "$T/lib-classes"
    done
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  # the old support libraries (older third-party widgets need their classes) clash with androidx's
  # resources of the same names: their R classes are made from the androidx table instead
  if [[ $pkg != android.support.* ]] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    [ -f "$T/res-flat/$name.zip" ] || aapt2 compile --dir "$dir/res" -o "$T/res-flat/$name.zip"
    res+=(-R "$T/res-flat/$name.zip")
  fi
  [ -s "$dir/R.txt" ] && pkgs+=("$pkg")
done

rm -f "$T"/lib-classes/META-INF/*.SF "$T"/lib-classes/META-INF/*.RSA "$T"/lib-classes/META-INF/MANIFEST.MF
# the AARs' classes are on every class path through target/classes; the app's own are compiled
# afresh on each build, so that no class of a file now left out lingers there
rm -rf "$T/classes"
cp -al "$T/lib-classes" "$T/classes"
rm -f "$T/res-flat/app.zip"
aapt2 compile --dir src/main/res -o "$T/res-flat/app.zip"
case $APP_TYPE in
  merge) LAUNCHER=.ui.activities.MergeAppActivity ;;
  backup) LAUNCHER=.ui.activities.BackupAppActivity ;;
  *) LAUNCHER=.ui.activities.ContactsAppActivity ;;
esac
sed "s/\${appType}/$APP_TYPE/g; s/\${launcherActivity}/$LAUNCHER/g" src/main/AndroidManifest.xml > "$T/AndroidManifest.xml"
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
pkgs+=(com.milavio.merge com.milavio.enrichment.description)
aapt2 link -I "$FW" --manifest "$T/AndroidManifest.xml" "${res[@]}" -R "$T/res-flat/app.zip" "${assets[@]}" \
  --auto-add-overlay --java "$T/generated-sources/r" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -o "$T/resources.ap_"

cp -r src/main/java/. "$T/src/"
[ -d stubs/java ] && cp -r stubs/java/. "$T/src/"
while read -r line; do
  line=${line%%#*}; line=$(echo "$line" | xargs)
  [ -n "$line" ] && rm -rf "$T/src/$line"
done < build/excluded.txt

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$T/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.milavio
PROPS
