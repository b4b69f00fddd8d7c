#!/usr/bin/env bash
# Android part of the Maven build (run by exec-maven-plugin at generate-sources):
# unpacks the AARs that maven-dependency-plugin copied, puts their classes on the class path,
# compiles the app's, the stand-ins' and the AARs' resources with Debian's aapt (writing R for each
# package) and tells Robolectric where the compiled resources are.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
t="$base/target"
fw=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r" "$t/aar"

unpack() { # $1 aar, $2 classes folder
  local d="$t/aar/$(basename "$1" .aar)"
  if [ ! -d "$d" ]; then
    mkdir -p "$d" && unzip -q -o "$1" -d "$d"
    [ -d "$d/res" ] && mend "$d/res"
  fi
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] && { unzip -q -o "$j" -x 'META-INF/*' 'module-info.class' -d "$2" 2>/dev/null || [ $? = 11 ]; }
  done
  return 0
}

mend() { # aapt v1 against API 29 rejects some newer AAR resources; mend the unpacked copy
  local r=$1
  find "$r" -maxdepth 1 -type d -regextype egrep -regex '.*-v(3[0-9]|[4-9][0-9])(-.*)?$' -exec rm -rf {} +
  find "$r" -name '*.xml' -print0 | xargs -0 -r sed -i -E \
    -e 's#<id name="([^"]*)"( *)/>#<item type="id" name="\1"/>#g' \
    -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
    -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' \
    -e 's# android:lStar="[^"]*"##g' \
    -e 's#<attr name="android:lStar"( format="[^"]*")? */>#<attr name="android_lStar" format="float"/>#g' \
    -e 's#<attr name="android:lStar"#<attr name="android_lStar"#g'
  find "$r" -name '*.xml' -not -path '*/values*' -print0 | xargs -0 -r sed -i -E 's#"@id/#"@+id/#g'
  # a percent dimen: inline its value where it is used, and drop it
  grep -rhoE '<dimen name="[^"]*">[0-9.]+%</dimen>' "$r" | sed -E 's#<dimen name="([^"]*)">([0-9.]+%)</dimen>#\1 \2#' |
    while read -r n v; do
      find "$r" -name '*.xml' -print0 | xargs -0 -r sed -i -E -e "s#@dimen/$n<#$v<#g" -e "s#<dimen name=\"$n\">[0-9.]+%</dimen>##g"
    done || true
}

res_args=(-S "$base/src/main/res")
[ -d "$base/stubs/lib/res" ] && res_args+=(-S "$base/stubs/lib/res")
pkgs="com.stepstone.stepper"
for a in "$t"/aars/main/*.aar; do
  unpack "$a" "$t/classes"
  d="$t/aar/$(basename "$a" .aar)"
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res_args+=(-S "$d/res")
    p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    pkgs="$pkgs:$p"
  fi
done
for a in "$t"/aars/test/*.aar; do
  [ -f "$t/aars/main/$(basename "$a")" ] || unpack "$a" "$t/test-classes"
done

assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$base/src/main/AndroidManifest.xml" \
  "${res_args[@]}" "${assets[@]}" -I "$fw" --extra-packages "$pkgs" \
  -J "$t/generated-sources/r" -F "$t/app.ap_"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/app.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.ralmevex.selfservice
PROPS
