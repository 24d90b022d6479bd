#!/usr/bin/env bash
# Runs in Maven's initialize phase (exec-maven-plugin), after maven-dependency-plugin copied the AARs.
#  0. src/main/java, less the pom's build.excludes, -> target/main-src (what kotlinc, kapt and javac compile)
#  1. AAR classes -> target/aar/{main,test}.jar (the profile 'aar-classes' puts them on the class path)
#  2. aapt2 links src/main/res + every AAR's res -> target/resources.ap_ and R.java for every AAR package
#     (the app's own R.java is committed; res/values/public.xml keeps its ids)
#  3. com/android/tools/test_config.properties tells Robolectric where the resources are
set -euo pipefail
shopt -s globstar nullglob
T="$1"; B="$(cd "$T/.." && pwd)"
mkdir -p "$T/classes" "$T/test-classes" "$T/generated-sources/r"
SRC="$T/main-src"; rm -rf "$SRC"; mkdir -p "$SRC"; cp -r "$B/src/main/java/." "$SRC/"
(cd "$SRC/com/lanvovia/iptv" && for p in ${BUILD_EXCLUDES:-}; do rm -rf $p; done)
unpack_into() {  # $1 = aar dir root, $2 = destination
  local d; for d in "$1"/*/; do
    for j in "$d"classes.jar "$d"libs/*.jar; do
      [ -f "$j" ] || continue
      (cd "$2" && unzip -qo "$j" -x 'META-INF/MANIFEST.MF' 'module-info.class' 'META-INF/versions/*' 2>/dev/null || true)
    done
  done
}
explode() {  # target/aar/X/*.aar -> target/aar/X/<name>/ (classes.jar, libs, res, R.txt, manifest)
  local a; for a in "$1"/*.aar; do
    local d="${a%.aar}"
    if [ ! -d "$d" ] || [ "$a" -nt "$d" ]; then
      rm -rf "$d"; mkdir -p "$d"; (cd "$d" && unzip -qo "$a" 'classes.jar' 'libs/*' 'R.txt' 'AndroidManifest.xml' 'res/*' 2>/dev/null || true)
    fi
  done
}
explode "$T/aar/main"; [ -d "$T/aar/test" ] && explode "$T/aar/test"
stamp="$T/aar/.unpacked"
if [ ! -f "$stamp" ] || [ -n "$(find "$T/aar" -newer "$stamp" -name "*.aar" -print -quit)" ]; then
  # kotlin-maven-plugin drops target/classes from kotlinc's class path, so the AAR classes go into jars
  for k in main test; do
    [ -d "$T/aar/$k" ] || continue
    rm -rf "$T/aar/$k-classes"; mkdir -p "$T/aar/$k-classes"
    unpack_into "$T/aar/$k" "$T/aar/$k-classes"
    rm -f "$T/aar/$k.jar"; (cd "$T/aar/$k-classes" && zip -qr "$T/aar/$k.jar" .)
  done
  touch "$stamp"
fi
# ---- resources (aapt2: AAR res uses aapt2-only syntax such as <id name=.../>) ----
FW="${ANDROID_FRAMEWORK:-/usr/share/android-framework-res/framework-res.apk}"
RC="$T/aapt2"; rm -rf "$RC"; mkdir -p "$RC"
libs=(); pkgs=()
for d in "$T"/aar/main/*/; do
  n=$(basename "$d")
  case "$n" in androidx.media.media-*) continue;; esac  # its notification styles crash Debian's aapt2; no job uses them
  if [ -d "${d}res" ]; then aapt2 compile --dir "${d}res" -o "$RC/$n.zip" && libs+=(-R "$RC/$n.zip"); fi
  if [ -s "${d}R.txt" ] && [ -f "${d}AndroidManifest.xml" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "${d}AndroidManifest.xml" | head -1)
    [ -n "$p" ] && pkgs+=("$p")
  fi
done
aapt2 compile --dir "$B/src/main/res" -o "$RC/app.zip"
args=(link -o "$T/resources.ap_" -I "$FW" --manifest "$B/src/main/AndroidManifest.xml"
      --java "$T/generated-sources/r" --auto-add-overlay --non-final-ids "${libs[@]}" -R "$RC/app.zip")
if [ ${#pkgs[@]} -gt 0 ]; then args+=(--extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)"); fi
aapt2 "${args[@]}" 2> >(grep -v "Unknown chunk type" >&2)
rm -f "$T/generated-sources/r/com/lanvovia/iptv/R.java"
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.lanvovia.iptv
PROPS
echo "android-prep: $(find "$SRC" -name '*.kt' -o -name '*.java' | wc -l) sources, resources at $T/resources.ap_"
