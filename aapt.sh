#!/usr/bin/env bash
# Android resource/AAR step for a Maven build without Gradle or the Android SDK.
# usage: aapt.sh <basedir> <builddir>
#   in : <basedir>/src/main/{AndroidManifest.xml,res,assets?}
#        <builddir>/aar-files/*.aar       (compile-scope AARs, from dependency:copy-dependencies)
#        <builddir>/aar-test-files/*.aar  (test-scope AARs)
#   out: <builddir>/aar/<name>/...        each AAR unpacked (res/, AndroidManifest.xml, ...)
#        <builddir>/classes/              classes of every AAR's classes.jar + libs/*.jar
#        <builddir>/test-classes/         same for test-scope AARs + com/android/tools/test_config.properties
#        <builddir>/generated-sources/r/  R.java for the app package and every library package with res/ or R.txt
#        <builddir>/classes/**/R*.class   those R classes, compiled
#        <builddir>/aapt/resources.ap_    resource APK for Robolectric (binary resources mode)
set -euo pipefail
BASE=$(cd "$1" && pwd); OUT=$(cd "$2" && pwd)
AAPT=${AAPT:-aapt}
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=$BASE/src/main/AndroidManifest.xml
for t in "$AAPT" unzip; do command -v "$t" >/dev/null || { echo "$t missing: apt-get install -y aapt android-framework-res unzip" >&2; exit 1; }; done
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install -y android-framework-res" >&2; exit 1; }

# unpack each AAR into its own folder; pour its jars into a class folder
unpack() {  # <aar-files dir> <class folder>
  local aar d j
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    d=$OUT/aar/$(basename "$aar" .aar)
    rm -rf "$d"; mkdir -p "$d"; unzip -q -o -DD "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -q -o -DD "$j" -d "$2"; fi
    done
  done
  rm -f "$2/META-INF/MANIFEST.MF"
  chmod -R u+rwX,go+rX "$2" "$OUT/aar"   # AAR zips carry 000 modes and 1970 dates
}
rm -rf "$OUT/aar"
unpack "$OUT/aar-files" "$OUT/classes"
unpack "$OUT/aar-test-files" "$OUT/test-classes"

pkg_of() { tr '\n' ' ' < "$1" | sed -n 's/.*<manifest[^>]*[[:space:]]package="\([^"]*\)".*/\1/p'; }
APP_PKG=$(pkg_of "$MANIFEST")

# first -S wins; library folders become overlays (hence --auto-add-overlay)
RES=(-S "$BASE/src/main/res")
PKGS=()
for d in "$OUT"/aar/*/; do
  d=${d%/}
  has_res=; [ -d "$d/res" ] && [ -n "$(find "$d/res" -type f -print -quit)" ] && has_res=1
  [ -n "$has_res" ] && RES+=(-S "$d/res")
  # an R class for every library that has resources or R symbols (as the Android Gradle plugin does)
  if [ -n "$has_res" ] || [ -s "$d/R.txt" ]; then
    p=$(pkg_of "$d/AndroidManifest.xml")
    if [ -n "$p" ] && [ "$p" != "$APP_PKG" ]; then PKGS+=("$p"); fi
  fi
done
ASSETS=()
[ -d "$BASE/src/main/assets" ] && ASSETS=(-A "$BASE/src/main/assets")
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)

GEN=$OUT/generated-sources/r
rm -rf "$GEN"; mkdir -p "$GEN" "$OUT/aapt"
"$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MANIFEST" -I "$FRAMEWORK" "${RES[@]}" "${ASSETS[@]}" \
  -J "$GEN" ${EXTRA:+--extra-packages "$EXTRA"} \
  -F "$OUT/aapt/resources.ap_"

# compile the R classes right here (javac from the JDK): keeps ~20 big R.java files out of the Kotlin/Java source roots
find "$GEN" -name R.java > "$OUT/aapt/r-sources.txt"
javac --release 8 -encoding UTF-8 -d "$OUT/classes" @"$OUT/aapt/r-sources.txt"

CFG=$OUT/test-classes/com/android/tools
mkdir -p "$CFG"
{
  echo "android_resource_apk=$OUT/aapt/resources.ap_"
  echo "android_merged_manifest=$MANIFEST"
  echo "android_custom_package=$APP_PKG"
  if [ -d "$BASE/src/main/assets" ]; then echo "android_merged_assets=$BASE/src/main/assets"; fi
} > "$CFG/test_config.properties"
