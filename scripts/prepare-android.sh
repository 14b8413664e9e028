#!/bin/sh
set -e
cd "$(dirname "$0")/.."
T=target; M=$(cat $T/aar-main.txt)
mkdir -p $T/aar $T/classes $T/test-classes $T/generated-sources/aapt
S= P=
for a in $(tr : ' ' < $T/aar-test.txt); do
  d=$T/aar/$(basename $a .aar)
  case ":$M:" in *":$a:"*) o=$T/classes;; *) o=$T/test-classes;; esac
  if [ ! -f $d/.done ]; then
    rm -rf $d; unzip -qo $a -d $d
    for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d $o; done
    [ -d $d/res ] && find $d/res -name '*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
      -e '/<attr [^>]*name="android:/s/ format="[^"]*"//' -e '/<attr name="android:lStar"\/>/d' {} + \
      && find $d/res -path '*/layout*/*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
    touch $d/.done
  fi
  [ $o = $T/classes ] && [ -d $d/res ] || continue
  S="$S -S $d/res"
  [ -s $d/R.txt ] && P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)"
done
A=$T/app-resources.ap_
[ -f $A ] && [ -z "$(find src/main/res src/main/AndroidManifest.xml $T/aar-main.txt $T/aar/*/.done -newer $A)" ] && exit 0
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res $S --extra-packages ${P#:} -J $T/generated-sources/aapt -F $A
