#!/usr/bin/env bash
# Run by Maven before compiling: puts the classes of the AARs that copy-dependencies left in
# target/aar on the class path (target/classes), links their res and src/main/res with Debian's
# aapt2 into target/resources.ap_ (read by Robolectric) and compiles the R classes.
set -euo pipefail
T=target
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/gen $T/lstar/values

# Debian's framework-res is API 29; core 1.9.0 also uses android:lStar (API 31). A second
# package named android declares just that attribute.
echo '<manifest package="android"/>' > $T/lstar/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' \
  > $T/lstar/values/lstar.xml
aapt2 compile -o $T/lstar $T/lstar/values/lstar.xml
aapt2 link -x -o $T/lstar.apk --manifest $T/lstar/AndroidManifest.xml $T/lstar/values_lstar.arsc.flat

libs=() packages=()
for aar in $T/aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $T/classes
  if [ -d "$dir/res" ]; then
    aapt2 compile --dir "$dir/res" -o "$dir/res.zip"
    libs+=(-R "$dir/res.zip")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

aapt2 compile --dir src/main/res -o $T/app-res.zip
aapt2 link -o $T/resources.ap_ --manifest src/main/AndroidManifest.xml -I $FW -I $T/lstar.apk \
  --auto-add-overlay "${libs[@]}" -R $T/app-res.zip --java $T/gen \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
javac -nowarn -d $T/classes $(find $T/gen -name R.java)
