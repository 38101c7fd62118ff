#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aar: their classes go into target/classes (so javac, kotlinc and
# the tests see them), their res/ folders are linked with the app's resources by Debian's aapt, which also writes
# R.java for the app and for every library package. Robolectric then reads the linked resources.ap_.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar-x" "$T/generated-sources/r"
mkdir -p "$T/aar-x" "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
res_args=()
pkgs=()
unpack() { # $1 aar, $2 take classes (1/0), $3 take res (1/0)
  local name d pkg
  name=$(basename "$1" .aar); d="$T/aar-x/$name"
  mkdir -p "$d"; unzip -qo "$1" -d "$d"
  if [ "$2" = 1 ]; then
    [ -f "$d/classes.jar" ] && unzip -qqo "$d/classes.jar" -d "$T/classes"
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qqo "$j" -d "$T/classes"; done
  fi
  if [ "$3" = 1 ] && [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res_args+=(-S "$d/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    pkgs+=("$pkg")
  fi
}
for aar in "$T"/aar/*.aar; do
  case "$(basename "$aar")" in
    core-1.9.0.aar) unpack "$aar" 1 0 ;;
    *) unpack "$aar" 1 1 ;;
  esac
done
rm -f "$T/classes/module-info.class"
for aar in "$T"/aar-res-only/*.aar; do unpack "$aar" 0 1; done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -J "$T/generated-sources/r" -M src/main/AndroidManifest.xml \
  -S src/main/res "${res_args[@]}" --extra-packages "$extra" -I "$FW" -F "$T/resources.ap_" >/dev/null
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$(pwd)/$T/resources.ap_
android_custom_package=com.valdevio.zto.banbantaxi
PROPS
