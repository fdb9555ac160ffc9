#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars (their classes onto the class path, their res
# rewritten for aapt v1) and runs aapt: R classes for the app and the libraries, and the resource
# table and manifest that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf "$t/aar" "$t/generated-sources/aapt"
mkdir -p "$t/aar" "$t/classes" "$t/test-classes" "$t/generated-sources/aapt" "$t/aapt"
res=() packages=()
unpack() { # $1: aar, $2: classes folder
  local d="$t/aar/$(basename "$1" .aar)"
  mkdir -p "$d" && (cd "$d" && jar xf "$OLDPWD/$1")
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] && (cd "$2" && jar xf "$OLDPWD/$j" && rm -rf META-INF)
  done
  echo "$d"
}
for a in "$t"/aars/test/*.aar; do [ -f "$a" ] && unpack "$a" "$t/test-classes" >/dev/null; done
for a in "$t"/aars/main/*.aar; do
  d=$(unpack "$a" "$t/classes")
  [ -n "$(ls -A "$d/res" 2>/dev/null)" ] || continue
  find "$d/res" -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"/>#<item type="id" name="\1"/>#g' \
    -e '/<attr [^>]*name="android:/ s# format="[^"]*"##' {} +
  find "$d/res" -path '*/layout*/*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
  res+=(-S "$d/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  # androidx/cardview/R.java is kept in the sources, with the ids that res/values/public.xml pins.
  [ "$pkg" = androidx.cardview ] || packages+=("$pkg")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" --auto-add-overlay \
  --extra-packages "$extra" -I "$t/aapt/framework.jar" -J "$t/generated-sources/aapt" -F "$t/aapt/resources.ap_"
