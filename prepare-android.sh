#!/usr/bin/env bash
# prepare-android.sh BASEDIR OUT  -- run by Maven (exec-maven-plugin, phase generate-sources)
# after maven-dependency-plugin copied every AAR to OUT/aars/<scope>/. OUT is the build directory (-Dout=...).
# Needs the Debian packages unzip, aapt and android-framework-res (API 29).
#  - classes.jar (+ libs/*.jar) of each main AAR -> OUT/classes       (Kotlin/Java compile + test class path)
#  - classes.jar (+ libs/*.jar) of each test AAR -> OUT/test-classes  (test class path only)
#  - res/ of every AAR + src/main/res + src/main/AndroidManifest.xml -> aapt -> OUT/aapt/resources.ap_
#  - R.java of every library package -> OUT/generated-sources/aapt (the app's own R.java is committed;
#    its ids are checked against aapt's, pin them in src/main/res/values/public.xml)
#  - OUT/test-classes/com/android/tools/test_config.properties, read by Robolectric
set -euo pipefail
B=$(cd "$1" && pwd); mkdir -p "$2"; T=$(cd "$2" && pwd)
FW=/usr/share/android-framework-res/framework-res.apk
for c in unzip aapt; do command -v $c >/dev/null || { echo "prepare-android: $c missing (apt-get install unzip aapt android-framework-res)" >&2; exit 1; }; done
[ -f "$FW" ] || { echo "prepare-android: $FW missing (apt-get install android-framework-res)" >&2; exit 1; }
MANIFEST="$B/src/main/AndroidManifest.xml"
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)

W="$T/aar"; GEN="$T/generated-sources/aapt"
rm -rf "$GEN" "$T/aapt"; mkdir -p "$W" "$GEN" "$T/aapt/gen" "$T/classes" "$T/test-classes"
RES_ARGS=(); PKGS=()
for scope in compile runtime test; do
  [ -d "$T/aars/$scope" ] || continue
  case $scope in test) DEST="$T/test-classes";; *) DEST="$T/classes";; esac
  for aar in "$T/aars/$scope"/*.aar; do
    d="$W/$(basename "$aar" .aar)"
    # unpacked once per AAR (the stamp is newer than the AAR): a warm build skips the unzips
    if [ ! "$d/.unpacked" -nt "$aar" ] || [ ! -d "$DEST/META-INF" ]; then
      rm -rf "$d"; mkdir -p "$d"
      unzip -qo "$aar" -d "$d" 'classes.jar' 'res/*' 'AndroidManifest.xml' 'libs/*.jar' 2>/dev/null || true
      for j in "$d/classes.jar" "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$DEST"; done
      # aapt v1 + framework-res API 29: android:lStar (API 31) is unknown -> drop it from styleables;
      # the short form <id name=".."/> is unknown -> <item type="id" name=".."/>
      if [ -d "$d/res" ]; then
        { grep -rl 'android:lStar' "$d/res" || true; } | xargs -r sed -i '/android:lStar/d'
        { grep -rl '<id ' "$d/res" || true; } | xargs -r sed -i 's#<id name=#<item type="id" name=#g'
      fi
      touch "$d/.unpacked"
    fi
    [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] || continue
    RES_ARGS+=(-S "$d/res")
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  done
done
rm -f "$T/classes/META-INF/MANIFEST.MF" "$T/test-classes/META-INF/MANIFEST.MF"
EXTRA=$(printf '%s\n' "${PKGS[@]}" | grep -v "^$" | grep -vx "$APP_PKG" | sort -u | paste -sd: -)
# manifest attributes newer than API 29 are unknown to aapt: drop them from aapt's copy only
sed -E 's/[[:space:]]android:(dataExtractionRules|localeConfig|enableOnBackInvokedCallback)="[^"]*"//g' \
  "$MANIFEST" > "$T/aapt/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$T/aapt/AndroidManifest.xml" -S "$B/src/main/res" "${RES_ARGS[@]}" -I "$FW" \
  -J "$T/aapt/gen" -F "$T/aapt/resources.ap_" --extra-packages "$EXTRA"
APP_R_REL="${APP_PKG//.//}/R.java"
COMMITTED_R=$(find "$B/src/main/java" -path "*/$APP_R_REL" | head -1)
ids() { awk 'match($0,/class [A-Za-z0-9_]+/){c=substr($0,RSTART+6,RLENGTH-6)}
             match($0,/int [A-Za-z0-9_]+ *= *0x[0-9a-fA-F]+/){s=substr($0,RSTART+4,RLENGTH-4); gsub(/ /,"",s); print c"."s}' "$1" | sort; }
if [ -n "$COMMITTED_R" ]; then
  BAD=$(comm -23 <(ids "$COMMITTED_R") <(ids "$T/aapt/gen/$APP_R_REL"))
  [ -z "$BAD" ] || { echo "prepare-android: ids in $COMMITTED_R that aapt did not give (pin them in res/values/public.xml):" >&2; echo "$BAD" >&2; exit 1; }
fi
(cd "$T/aapt/gen" && find . -name R.java) | while read -r f; do
  [ -n "$COMMITTED_R" ] && [ "$f" = "./$APP_R_REL" ] && continue
  mkdir -p "$GEN/$(dirname "$f")"; cp "$T/aapt/gen/$f" "$GEN/$f"
done
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$MANIFEST
android_resource_apk=$T/aapt/resources.ap_
android_custom_package=$APP_PKG
P
echo "prepare-android: $(( ${#RES_ARGS[@]} / 2 )) AAR res folders; R for: $EXTRA"
