#!/usr/bin/env bash
# Android's Gradle plugin's part: puts the classes of the AARs in target/aar on the class path and
# packages their resources with the app's through aapt, which makes their R classes (the app's R
# is the committed R.java).
set -euo pipefail
t=target
res=() packages=()
for aar in $t/aar/*/*.aar; do
  dir=$t/aar-unpacked/$(basename "$aar" .aar)
  rm -rf "$dir" && mkdir -p "$dir" $t/r && unzip -qo "$aar" -d "$dir"
  classes=$t/classes && [[ $aar == */test/* ]] && classes=$t/test-classes
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
  done
  if [ -d "$dir/res" ]; then
    # aapt v1 takes ids only as <item type="id"/>. framework-res.apk (API 29) lacks android:lStar,
    # which androidx.core names: a local attr keeps its R.styleable field, unset as on API < 31.
    find "$dir/res" -name '*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item name="\1" type="id"/>#g' \
      -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#' {} +
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J $t/r -F $t/resources.ap_
rm $t/r/xyz/dralazo/app/R.java
javac -nowarn -d $t/classes $(find $t/r -name R.java)
