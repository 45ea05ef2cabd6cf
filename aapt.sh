#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar, builds the bundled databases from their SQL text,
# and links the app's resources with Debian's aapt into R.java and a resource APK for Robolectric.
set -euo pipefail
cd "$(dirname "$0")"
T=target
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/assets
res=(-S src/main/res)
pkgs=com.valvino.lib
for aar in $T/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar/x/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
    # test-only AARs (androidx.test) go on the test class path
    case $name in androidx.*) out=$T/test-classes ;; *) out=$T/classes ;; esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d $out
    done
  fi
  case $name in androidx.*) continue ;; esac
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res+=(-S "$dir/res")
    pkgs+=:$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  fi
done
cp -r src/main/assets/. $T/assets/ 2>/dev/null || true
for sql in src/main/db/*.sql; do
  [ -f "$sql" ] || continue
  db=$T/assets/$(basename "$sql" .sql).sqlite
  rm -f "$db"; sqlite3 "$db" < "$sql"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A $T/assets \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$pkgs" \
  -J $T/generated-sources/r -F $T/resources.ap_
# the app's Manifest class (its C2D_MESSAGE permission) is kept in src/main/java
rm -f $T/generated-sources/r/com/belsanex/app/Manifest.java
echo "android_resource_apk=$(pwd)/$T/resources.ap_" > $T/test-classes/com/android/tools/test_config.properties
