#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied (classes into target/classes, test-only ones
# into target/test-classes) and compiles all resources with Debian's aapt v1 into
# target/resources.apk and R.java. Usage: android-resources.sh <basedir> <build-dir> <framework-res.apk>
set -euo pipefail
BASE=$1; OUT=$2; FRAMEWORK=$3
# Their R classes are hand-written in src/main/java.
SKIP_R="androidx.recyclerview androidx.lifecycle.runtime"
FIRST_LIBS="material appcompat appcompat-resources"
command -v aapt >/dev/null && command -v unzip >/dev/null && [ -f "$FRAMEWORK" ] ||
  { echo "apt-get install -y aapt android-framework-res unzip" >&2; exit 1; }

AARS=$OUT/aars
rm -rf "$AARS"; mkdir -p "$AARS" "$OUT/classes" "$OUT/test-classes"
unpack() { # $1 = aar, $2 = classes dir; META-INF/*.kotlin_module is kept for kotlinc
  local d=$AARS/$(basename "$1" .aar)
  unzip -q -o "$1" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$2"; done
  rm -f "$2/META-INF/MANIFEST.MF"
}
for f in "$OUT"/aar-files/main/*.aar; do unpack "$f" "$OUT/classes"; done
for f in "$OUT"/aar-files/test/*.aar; do
  [ -f "$OUT/aar-files/main/$(basename "$f")" ] || unpack "$f" "$OUT/test-classes"
done

# aapt2-only forms that aapt v1 rejects
find "$AARS" -path '*/res/values*/*.xml' -type f -print0 | xargs -0 -r sed -i -E \
  -e 's/<id name=/<item type="id" name=/g' \
  -e 's#<dimen name="([^"]*)">([-0-9.]+%p?)</dimen>#<item type="dimen" format="fraction" name="\1">\2</item>#g' \
  -e 's/<attr format="[^"]*" name="android:([^"]*)"/<attr name="android:\1"/g' \
  -e 's/<attr name="android:([^"]*)" format="[^"]*"/<attr name="android:\1"/g'

RES_ARGS=(-S "$BASE/src/main/res")
EXTRA=()
order=$(printf '%s\n' $FIRST_LIBS; ls "$OUT/aar-files/main" | sed 's/\.aar$//' | grep -vxF -f <(printf '%s\n' $FIRST_LIBS))
for name in $order; do
  d=$AARS/$name
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] || continue
  RES_ARGS+=(-S "$d/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  case " $SKIP_R " in *" $pkg "*) continue;; esac
  EXTRA+=("$pkg")
done

# aapt v1 wants every id (forward @id refs and the public ids) declared in values
IDS=$OUT/aapt-ids
rm -rf "$IDS"; mkdir -p "$IDS/values"
{ echo '<resources>'
  { grep -rhoE '@\+?id/[A-Za-z0-9_.]+' "$AARS"/*/res "$BASE/src/main/res" | sed -E 's/@\+?id\///'
    sed -nE 's/.*type="id" name="([^"]+)".*/\1/p' "$BASE/src/main/res/values/public.xml"
  } | sort -u | sed 's/.*/<item type="id" name="&"\/>/'
  echo '</resources>'; } > "$IDS/values/aapt_ids.xml"
RES_ARGS+=(-S "$IDS")

GEN=$OUT/generated-sources/aapt
rm -rf "$GEN"; mkdir -p "$GEN"
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$BASE/src/main/AndroidManifest.xml" \
  -I "$FRAMEWORK" "${RES_ARGS[@]}" -J "$GEN" --extra-packages "$(IFS=:; echo "${EXTRA[*]}")" \
  -F "$OUT/resources.apk"
