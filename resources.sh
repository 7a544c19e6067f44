#!/usr/bin/env bash
# Build step run by Maven (antrun) after the AARs are copied to target/aar: unpacks each one, puts
# its classes into target/classes and packages every resource with Debian's aapt into
# target/resources.apk, generating an R class for each library with resources. The app's own R
# class is the committed src/main/java/com/lorrivel/R.java, whose ids res/values/public.xml pins.
set -euo pipefail
t=target
gen=$t/generated-sources/r
mkdir -p $t/classes $gen
res=() pkgs=()
for aar in $t/aar/*.aar; do
  d=${aar%.aar}
  rm -rf "$d" && mkdir -p "$d"
  (cd "$d" && jar xf "../$(basename "$aar")")
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && (cd $t/classes && jar xf "../../$j")
  done
  if [ -s "$d/R.txt" ] && [ -d "$d/res" ]; then
    # aapt 1 rejects the <id name="x"/> shorthand.
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$d/res")
    pkgs+=("$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $gen -F $t/resources.apk
rm -f $gen/com/lorrivel/R.java
