#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar-files: their classes go to target/classes (on every class path).
# Links the app's, Capacitor's and the AARs' resources with Debian's aapt: writes R into every package that
# reads it (target/generated-sources/r), the linked resources (target/resources.ap_), and the settings that
# tell Robolectric where they are (com/android/tools/test_config.properties on the class path).
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
capacitor=node_modules/@capacitor/android/capacitor/src/main
framework=/usr/share/android-framework-res/framework-res.apk

for file in "$target"/aar-files/*.aar; do
  aar="$target/aar/$(basename "$file" .aar)"
  [ "$file" -nt "$aar" ] || continue
  rm -rf "$aar" && mkdir -p "$aar"
  unzip -q -o "$file" 'classes.jar' 'libs/*.jar' 'res/*' AndroidManifest.xml R.txt -d "$aar" 2>/dev/null || true
  # what aapt2 reads and Debian's aapt (aapt1) does not: <id>, a format on a framework attribute, @id ahead of its @+id
  if [ -d "$aar/res" ]; then
    find "$aar/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's/<id name=/<item type="id" name=/g' -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
    find "$aar/res" -path '*/layout*' -name '*.xml' -exec sed -i -e 's/="@id\//="@+id\//g' {} +
  fi
  for jar in "$aar"/classes.jar "$aar"/libs/*.jar; do
    [ -f "$jar" ] && { unzip -qq -o "$jar" -x "META-INF/*" "*module-info.class" -d "$target/classes" > /dev/null 2>&1 || [ $? -eq 11 ]; }
  done
done

res_args=()
for dir in src/main/res stubs/res "$capacitor/res"; do
  [ -d "$dir" ] && res_args+=(-S "$dir")
done
for aar in "$target"/aar/*/; do
  [ -d "$aar/res" ] && res_args+=(-S "$aar/res")
done

# the app's packages (and Capacitor's) get the whole R, with constant ids
rm -rf "$target/generated-sources/r"
mkdir -p "$target/generated-sources/r" "$target/classes/com/android/tools"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml "${res_args[@]}" -A src/main/assets -I "$framework" -J "$target/generated-sources/r" \
  --extra-packages com.gardavio.autoroutes.ulys:com.gardavio.plugins.mapboxnav.mapboxnavplugin:com.getcapacitor.android \
  -F "$target/resources.ap_" --output-text-symbols "$target"

# a library whose code reads its own R (its R.txt lists the symbols) gets an R with just those, read from the app's R
# (symbols of older versions of its dependencies, which the app's R lacks, are left out)
for aar in "$target"/aar/*/; do
  [ -s "$aar/R.txt" ] || continue
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)
  dir="$target/generated-sources/r/${package//.//}"
  mkdir -p "$dir"
  sort -s -k2,2 "$aar/R.txt" | awk -v package="$package" '
    BEGIN { print "package " package ";\npublic final class R {" }
    FNR == NR { known[$2 " " $3] = 1; next }
    !(($2 " " $3) in known) { next }
    $2 != type { if (type != "") print "  }"; type = $2; print "  public static final class " type " {" }
    { print "    public static " $1 " " $3 " = com.sii.asf.R." type "." $3 ";" }
    END { if (type != "") print "  }"; print "}" }' "$target/R.txt" - > "$dir/R.java"
done

cat > "$target/classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$target/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.sii.asf
PROPERTIES
