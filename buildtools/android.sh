#!/bin/bash
# Android build steps that Maven has no plugin for here (no Android SDK, no Gradle): unpack the AARs into the
# class folders (jetifying the one built on the old support library), run Debian's aapt for R.java and the
# resources apk that Robolectric reads, and build the native player stand-in (stubs/native) with gcc.
# Usage: android.sh <build dir> <java home>
set -euo pipefail
T=$1; JH=$2; cd "$(dirname "$0")/.."
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/test-classes" "$T/aar/x" "$T/generated-sources/r" "$T/native"
RES=(); PKGS=(com.wellarel.dzplayer com.shuyu.gsyvideoplayer)
unpack() { # aar, target class folder
  local a=$1 n d; n=$(basename "$a" .aar); d=$T/aar/x/$n
  if [ ! -d "$d" ]; then
    case $n in recyclerview-swipe*) java -cp "$T/jetifier/*" buildtools/Jetify.java "$a" "$T/aar/$n-jetified.aar"; a=$T/aar/$n-jetified.aar;; esac
    unzip -q -o "$a" -d "$d"
    [ -d "$d/res" ] && find "$d/res" -path '*values*' -name '*.xml' -exec sed -i 's#<id name="\([^"]*\)"[ ]*/>#<item type="id" name="\1"/>#g' {} +
  fi
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$2" -x 'META-INF/*' 2>/dev/null
  LAST=$d
}
for a in "$T"/aar/main/*.aar; do
  unpack "$a" "$T/classes"
  [ -d "$LAST/res" ] && RES+=(-S "$LAST/res")
  PKGS+=($(grep -o 'package="[^"]*"' "$LAST/AndroidManifest.xml" | head -1 | cut -d'"' -f2))
done
for a in "$T"/aar/test/*.aar; do [ -f "$T/aar/main/$(basename "$a")" ] || unpack "$a" "$T/test-classes"; done
ASSETS=(); [ -d src/main/assets ] && ASSETS=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $FW -S src/main/res "${RES[@]}" "${ASSETS[@]}" \
  -J "$T/generated-sources/r" --extra-packages "$(IFS=:; echo "${PKGS[*]}")" -F "$T/app.ap_"
gcc -shared -fPIC -I"$JH/include" -I"$JH/include/linux" stubs/native/dzplayer.c -o "$T/native/libdzplayer.so"
gcc -shared -fPIC -x c /dev/null -o "$T/native/libdzffmpeg.so"
