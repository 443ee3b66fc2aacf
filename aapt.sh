#!/bin/bash
# Called by Maven (exec-maven-plugin, phase generate-sources) after maven-dependency-plugin has
# copied the AARs to target/aar (scopes compile+runtime), target/aar-provided (scope provided:
# classes only) and target/aar-test (scopes test+provided).
#  1. unzips each AAR, and its classes.jar (+ libs/*.jar) into target/classes (compile, runtime and
#     provided AARs) or target/test-classes (test AARs such as androidx.test:monitor), which is how
#     AAR classes reach the compile and test class paths;
#  2. patches the aapt2-only syntax in AAR values that Debian's aapt (v1) rejects;
#  3. runs aapt over src/main/res + every AAR's res/ against framework-res.apk (API 29), writing
#     R.java for the app package and every AAR package (--extra-packages) to
#     target/generated-sources/r, and target/resources.ap_ (manifest + resources.arsc + res + assets)
#     that Robolectric loads through com/android/tools/test_config.properties.
set -euo pipefail
shopt -s nullglob
T=${1:-target}
APP_RES=${APP_RES:-src/main/res}
ASSETS=${ASSETS:-src/main/assets}
PACKS=${PACKS:-src/main/resource-packs}
MANIFEST=${MANIFEST:-src/main/AndroidManifest.xml}
FRAMEWORK=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install -y android-framework-res" >&2; exit 1; }

unz() { # $1 = zip file, $2 = directory: unzip if installed, else the JDK's jar tool
  mkdir -p "$2"
  local zip; zip=$(readlink -f "$1")
  if command -v unzip >/dev/null; then unzip -qo "$zip" -d "$2"; else (cd "$2" && jar xf "$zip"); fi
}

mkdir -p "$T/classes" "$T/test-classes" "$T/generated-sources/r"
res=(); pkgs=()
for kind in aar aar-provided aar-test; do
  for a in "$T/$kind"/*.aar; do
    # aar-test (scope test, and provided again): only what no other folder has
    [ "$kind" = aar-test ] && [ -f "$T/aar-provided/${a##*/}" ] && continue
    d=${a%.aar}
    rm -rf "$d"; unz "$a" "$d"
    out="$T/classes"; [ "$kind" = aar-test ] && out="$T/test-classes"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do [ -f "$j" ] && unz "$j" "$out"; done
    # provided and test AARs: classes only, their res/ is not compiled
    [ "$kind" = aar ] || continue
    if [ -d "$d/res" ]; then
      # aapt v1 knows neither aapt2's short <id name="x"/> nor a format on an android: attr
      # named inside a declare-styleable (it takes that for a second definition)
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
        -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g' {} +
      res+=(-S "$d/res")
    fi
    # a library with a non-empty R.txt may use its own R class at run time, even without res/
    if [ -s "$d/R.txt" ] || [ -d "$d/res" ]; then
      p=$(tr '\n' ' ' < "$d/AndroidManifest.xml" | sed -n 's/.*<manifest[^>]*package="\([^"]*\)".*/\1/p')
      [ -n "$p" ] && pkgs+=("$p")
    fi
  done
done

# aapt v1 fails on @id/x where x is only made by a @+id/x in a file it reads later:
# declare every @+id of the libraries up front, in a resource folder of lowest priority
mkdir -p "$T/aar-ids/res/values"
{ echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'
  if [ -d "$T/aar" ]; then
    { grep -rhoE '@\+id/[A-Za-z0-9_.]+' "$T/aar" --include='*.xml' || true; } | sort -u \
      | sed -E 's#@\+id/(.*)#  <item type="id" name="\1"/>#'
  fi
  echo '</resources>'; } > "$T/aar-ids/res/values/ids.xml"

# the application id (manifest package) is com.cynetix.dailyexaminer, but R lives in the code's package
args=(package -f -m --auto-add-overlay --no-version-vectors -M "$MANIFEST" --custom-package com.evsanor.pressreader.android)
# with aapt v1 the first -S wins over the later ones: the app's own res goes first
[ -d "$APP_RES" ] && args+=(-S "$APP_RES")
args+=("${res[@]}" -S "$T/aar-ids/res")
# Robolectric's binary mode reads assets from the .ap_ (android_merged_assets is not used)
# the resource packs that the app bundles (assets/resources/<pack>.zip) are kept as plain files in
# src/main/resource-packs/<pack>/ and zipped here, beside a copy of src/main/assets
rm -rf "$T/assets"; mkdir -p "$T/assets/resources"
[ -d "$ASSETS" ] && cp -r "$ASSETS/." "$T/assets/"
for pack in "$PACKS"/*/; do
  pack=${pack%/}
  jar cfM "$T/assets/resources/${pack##*/}.zip" -C "$pack" .
done
args+=(-A "$T/assets")
[ ${#pkgs[@]} -gt 0 ] && args+=(--extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)")
aapt "${args[@]}" -I "$FRAMEWORK" -J "$T/generated-sources/r" -F "$T/resources.ap_"
# the permission class Manifest.java is committed under com/cynetix/dailyexaminer: drop aapt's copy
find "$T/generated-sources/r" -name Manifest.java -delete
