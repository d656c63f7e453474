#!/usr/bin/env bash
# Compile Android resources with aapt1 (Debian's `aapt`) against a framework (default: Debian's framework-res.apk):
#   app res + the res/ of every unpacked AAR  ->  R.java (app + each library package), resources apk,
#   and Robolectric's com/android/tools/test_config.properties.
# usage: aapt-res.sh <unpacked-aar-dir> <AndroidManifest.xml> <app-res-dir> <app-package> <out-dir> [extra app packages a:b, same ids] [framework apk/jar for -I]
set -euo pipefail
AARS=$(realpath "$1"); MANIFEST=$(realpath "$2"); APPRES=$(realpath "$3"); APPPKG=$4; OUT=$(realpath -m "$5")
EXTRA=${6:-}
FRAMEWORK=${7:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK not found: apt-get install android-framework-res" >&2; exit 1; }

RES=$OUT/aar-res; GEN=$OUT/generated-sources/aapt; TESTRES=$OUT/generated-test-resources/aapt
rm -rf "$RES" "$GEN" "$TESTRES"; mkdir -p "$RES" "$GEN" "$TESTRES/com/android/tools"

SARGS=(-S "$APPRES")
for d in "$AARS"/*/; do
  n=$(basename "$d")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    cp -r "$d/res" "$RES/$n"
    SARGS+=(-S "$RES/$n")
  fi
done
# aapt2-only syntax that aapt1 rejects:
#  <id name="x"/>                                   -> <item type="id" name="x"/>
#  <attr name="android:alpha" format="float"/> in a  declare-styleable (redefines a framework attr) -> drop format
#  <dimen name="x">30%</dimen> ("Fraction types not allowed")  -> <item name="x" type="dimen">30%</item>
#  "@id/x" forward references in layouts (aapt2 allows, aapt1 wants @+id)
find "$RES" -path '*/values*/*.xml' -print0 | xargs -0 -r sed -i -E \
  -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
  -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g' \
  -e 's#<dimen name="([^"]+)">([-0-9.]+%p?)</dimen>#<item name="\1" type="dimen">\2</item>#g'
find "$RES" -path '*/layout*/*.xml' -print0 | xargs -0 -r sed -i -E 's#"@id/#"@+id/#g'
#  <macro name="m">?attr/x</macro> + "@macro/m" (aapt2 only, material >= 1.9?) -> inline the value, drop the macro
MACROS=$OUT/macros.sed
find "$RES" -path '*/values*/*.xml' -print0 | xargs -0 -r cat | tr -d '\n' | { grep -o '<macro name="[^"]*">[^<]*</macro>' || true; } \
  | sed -E 's#<macro name="([^"]*)">[[:space:]]*([^<]*[^<[:space:]])[[:space:]]*</macro>#\1\t\2#' \
  | awk -F'\t' '{ v=$2; gsub(/[\\&|]/, "\\\\&", v); print "s|@macro/" $1 "([^A-Za-z0-9_.]\\|$)|" v "\\1|g" }' > "$MACROS"
if [ -s "$MACROS" ]; then
  { grep -rlZ '@macro/' "$RES" || true; } | xargs -0 -r sed -i -E -f "$MACROS"
  find "$RES" -path '*/values*/*.xml' -print0 | xargs -0 -r sed -i -E 's#<macro name="[^"]*">[^<]*</macro>##g'
fi

# App R.java + R.txt (all symbols, final ids) from one aapt run
aapt package -f -m --auto-add-overlay --no-crunch \
  -M "$MANIFEST" "${SARGS[@]}" -I "$FRAMEWORK" --custom-package "$APPPKG" \
  ${EXTRA:+--extra-packages "$EXTRA"} -J "$GEN" -F "$OUT/resources.ap_" --output-text-symbols "$OUT"
# Library R classes: only each library's own symbols (its R.txt), with the app's final ids.
# (aapt's --extra-packages would write ALL symbols into every package: ~2 MB of Java each.)
declare -A SYMS                      # library package -> its AARs' R.txt files (e.g. twins sharing a package)
for d in "$AARS"/*/; do
  [ -s "$d/R.txt" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && [ "$pkg" != "$APPPKG" ] && SYMS[$pkg]+="$d/R.txt "
done
for pkg in "${!SYMS[@]}"; do
  f="$GEN/${pkg//.//}/R.java"; mkdir -p "$(dirname "$f")"
  # shellcheck disable=SC2086
  cat ${SYMS[$pkg]} | awk -v pkg="$pkg" '
    NR==FNR { want[$1" "$2" "$3]=1; next }
    !(($1" "$2" "$3) in want) { next }
    $2 != cls { if (cls != "") print "  }"; cls=$2; print "  public static final class " cls " {" }
    $1 == "int"   { print "    public static final int " $3 " = " $4 ";" }
    $1 == "int[]" { v=""; for (i=4; i<=NF; i++) v=v " " $i; print "    public static final int[] " $3 " =" v ";" }
    BEGIN { print "/* generated from R.txt by aapt-res.sh */\npackage " pkg ";\npublic final class R {\n  private R() {}" }
    END   { if (cls != "") print "  }"; print "}" }' - "$OUT/R.txt" > "$f"
done
NPKG=${#SYMS[@]}

cat > "$TESTRES/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$OUT/resources.ap_
android_custom_package=$APPPKG
PROPS
echo "aapt: $(( ${#SARGS[@]} / 2 )) res dirs, $NPKG library R classes -> $GEN, $OUT/resources.ap_"
