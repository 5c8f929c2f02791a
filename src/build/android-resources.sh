#!/bin/sh
set -eu
BASE=$1; OUT=$2; FW=$3
command -v aapt >/dev/null && [ -f "$FW" ] || { echo "need: apt-get install aapt android-framework-res unzip" >&2; exit 1; }
for scope in main test; do
  for f in "$OUT"/aar-files/$scope/*.aar; do
    n=$(basename "$f" .aar)
    [ "$scope" = test ] && [ -f "$OUT/aar-files/main/$n.aar" ] && continue
    d="$OUT/aar/$scope/$n"; rm -rf "$d"; mkdir -p "$d"
    unzip -q -o "$f" -d "$d"
  done
done
# aapt2 accepts <id name="x"/> in values files; aapt v1 needs <item type="id" .../>
find "$OUT"/aar/main -path '*/res/values*' -name '*.xml' -exec sed -i 's#<id \([^>]*\)/>#<item type="id" \1/>#g' {} +
# framework-res.apk is API 29: drop references to newer framework attributes (android:lStar = API 31)
find "$OUT"/aar/main -path '*/res/*' -name '*.xml' -exec sed -i '/<attr name="android:lStar"\/>/d; s# android:lStar="[^"]*"##g' {} +
RES_ARGS=""; PKGS=""
for d in "$OUT"/aar/main/*/; do
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && PKGS="$PKGS $p"
  [ -d "$d/res" ] && RES_ARGS="$RES_ARGS -S $d/res"
done
PKGS=$(echo $PKGS | tr ' ' '\n' | sort -u | tr '\n' ':' | sed 's/:$//')
mkdir -p "$OUT/generated-sources/r"
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$BASE/src/main/AndroidManifest.xml" -S "$BASE/src/main/res" $RES_ARGS \
  -I "$FW" --extra-packages "$PKGS" \
  -J "$OUT/generated-sources/r" -F "$OUT/resources.ap_"
