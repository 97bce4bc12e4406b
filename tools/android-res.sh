#!/bin/sh
# Called by Maven (generate-sources) from the project root, after maven-dependency-plugin
# has copied every <type>aar</type> dependency into target/aars/.
#  1. puts each AAR's classes.jar on the class path (unzipped into target/classes)
#  2. runs aapt (v1, Debian) once over app + library res/ to get R.java for the app and
#     every library package, plus the binary resource package target/app.ap_
#  3. writes Robolectric's test_config.properties pointing at it
set -e
FW=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null 2>&1 || [ ! -f "$FW" ]; then
  echo "android-res.sh: needs Debian packages aapt and android-framework-res" >&2
  if [ "$(id -u)" = 0 ]; then export DEBIAN_FRONTEND=noninteractive; apt-get install -y aapt android-framework-res >&2 || { apt-get update >&2 && apt-get install -y aapt android-framework-res >&2; }
  else exit 1; fi
fi
T=$PWD/target
mkdir -p "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
RES="-S src/main/res"
PKGS=""
rm -rf "$T/aar"
trap 'rm -rf "$T/aars"' EXIT   # copy-dependencies never deletes: drop the copies so a version change leaves no stale AAR
for a in "$T"/aars/*.aar; do
  d="$T/aar/$(basename "$a" .aar)/"
  mkdir -p "$d" && unzip -qo "$a" -d "$d"
  for j in "$d"classes.jar "$d"libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$T/classes"; done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt v1 does not know the <id name=".."/> shorthand, nor a format= on an android: attr
    # inside a styleable, nor a forward reference "@id/x" to an id declared later in the file
    find "$d/res" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
      -e 's#"@id/#"@+id/#g' {} +
    RES="$RES -S $d/res"
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    PKGS="$PKGS${PKGS:+:}$p"
  fi
done
rm -rf "$T/generated-sources/r"/*
set -x
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -I "$FW" -A src/main/assets $RES \
  --extra-packages "$PKGS" \
  -J "$T/generated-sources/r" -F "$T/app.ap_"
set +x
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/app.ap_
android_custom_package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -1)
PROPS
