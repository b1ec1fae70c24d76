#!/usr/bin/env bash
# Build-time Android resource step, run by Maven (exec-maven-plugin, generate-sources).
#   $1 = project basedir, $2 = build directory (target)
# Inputs : target/aars/main/*.aar (runtime AARs), target/aars/all/*.aar (incl. test AARs)
#          src/main/AndroidManifest.xml, src/main/res, src/main/assets, src/main/java/com/velrivex/R.java
# Outputs: target/classes/**            classes.jar (+ libs/*.jar) of every runtime AAR
#          target/test-classes/**       classes.jar of test-only AARs (androidx.test:monitor ...)
#          target/generated-sources/r   R classes of the library packages (non-final ids)
#          target/android/resources.ap_ resource apk (resources.arsc + binary manifest + res + assets)
#          target/generated-test-resources/android/com/android/tools/test_config.properties
set -euo pipefail
BASE=$(cd "$1" && pwd); T=$2
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
APP_PKG=com.velrivex
AND=$T/android; UNP=$AND/aar
mkdir -p "$UNP" "$T/classes" "$T/test-classes" "$T/generated-sources/r" "$T/generated-test-resources/android/com/android/tools"

extract_classes() { # $1 = unpacked aar dir, $2 = class output dir
  for j in "$1/classes.jar" "$1"/libs/*.jar; do
    [ -f "$j" ] || continue
    unzip -qo "$j" -x 'META-INF/*' -d "$2" >/dev/null 2>&1 || [ $? -eq 11 ]   # 11: nothing matched the -x pattern
  done
}

RES_ARGS=(); PKGS=()
for aar in "$T"/aars/main/*.aar; do
  n=$(basename "$aar" .aar); d=$UNP/$n
  if [ ! -d "$d" ] || [ "$aar" -nt "$d" ]; then
    rm -rf "$d"; mkdir -p "$d"; unzip -qo "$aar" -d "$d"
    # AAR values are written for aapt2; make them aapt v1 compatible:
    #  <id name="x"/> -> <item type="id" name="x"/> ; no format= on android: attrs inside declare-styleable
    find "$d/res" -path '*/values*' -name '*.xml' -exec perl -0pi -e \
      's/<id\s+name="([^"]+)"\s*\/>/<item type="id" name="$1"\/>/g;
       s/<attr\s+format="[^"]*"\s+name="(android:[^"]+)"/<attr name="$1"/g;
       s/<attr\s+name="(android:[^"]+)"\s+format="[^"]*"/<attr name="$1"/g' {} + 2>/dev/null || true
  fi
  extract_classes "$d" "$T/classes"
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && PKGS+=("$pkg")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then RES_ARGS+=(-S "$d/res"); fi
done
for aar in "$T"/aars/all/*.aar; do
  n=$(basename "$aar" .aar)
  [ -f "$T/aars/main/$n.aar" ] && continue          # runtime AAR, already handled
  d=$UNP/test-$n; rm -rf "$d"; mkdir -p "$d"; unzip -qo "$aar" -d "$d"
  extract_classes "$d" "$T/test-classes"
done

# app res + generated public.xml (fixes the ids of the committed R.java)
rm -rf "$AND/res"; cp -r "$BASE/src/main/res" "$AND/res"
# aapt v1 has no "navigation" resource type directory: move res/navigation*/X.xml to res/xml*/navigation_X.xml
# and declare <item type="navigation" name="X">@xml/navigation_X</item> (Resources.getXml follows the reference)
for nd in "$AND"/res/navigation*; do
  [ -d "$nd" ] || continue
  q=${nd#"$AND/res/navigation"}; mkdir -p "$AND/res/xml$q" "$AND/res/values$q"
  alias="$AND/res/values$q/navigation_aliases.xml"
  echo '<?xml version="1.0" encoding="utf-8"?><resources>' > "$alias"
  for f in "$nd"/*.xml; do
    n=$(basename "$f" .xml); mv "$f" "$AND/res/xml$q/navigation_$n.xml"
    echo "  <item type=\"navigation\" name=\"$n\">@xml/navigation_$n</item>" >> "$alias"
  done
  echo '</resources>' >> "$alias"; rmdir "$nd"
done
LIBRES=(); for ((i=1; i<${#RES_ARGS[@]}; i+=2)); do LIBRES+=("${RES_ARGS[$i]}"); done
java "$BASE/tools/GenPublicXml.java" "$BASE/src/main/java/com/velrivex/R.java" "$AND/res" "$AND/res/values/public.xml" "${LIBRES[@]}"

ASSETS=(); [ -d "$BASE/src/main/assets" ] && ASSETS=(-A "$BASE/src/main/assets")
rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r"
# aapt's API 29 framework has no foregroundServiceType specialUse: its copy of the manifest goes without
# (Robolectric reads the manifest itself, with it)
sed 's/ android:foregroundServiceType="specialUse"//' "$BASE/src/main/AndroidManifest.xml" > "$AND/AndroidManifest.xml"
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | grep -vx "$APP_PKG" | paste -sd: -)
aapt package -f -m --auto-add-overlay --non-constant-id \
  --extra-packages "$EXTRA" \
  -M "$AND/AndroidManifest.xml" \
  -S "$AND/res" "${RES_ARGS[@]}" \
  "${ASSETS[@]}" \
  -I "$FRAMEWORK" \
  -J "$T/generated-sources/r" \
  -F "$AND/resources.ap_"
rm -f "$T/generated-sources/r/com/velrivex/R.java"   # the committed R.java is THE app R class

cat > "$T/generated-test-resources/android/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_merged_assets=$BASE/src/main/assets
android_resource_apk=$AND/resources.ap_
android_custom_package=$APP_PKG
EOF

# native libraries (JNI) for the host, into $T/native: the project's libetransfer and the tunnel's stand-in
mkdir -p "$T/native"
JH=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
gcc -shared -fPIC -O2 -I"$JH/include" -I"$JH/include/linux" -o "$T/native/libetransfer.so" "$BASE/src/main/c/etransfer.c" -lcurl
gcc -shared -fPIC -O2 -I"$JH/include" -I"$JH/include/linux" -o "$T/native/libhev-socks5-tunnel.so" "$BASE/stubs/hev-socks5-tunnel.c"
