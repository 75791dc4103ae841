# Unpacks the support-library AARs onto the class paths and makes R for the app and every library package.
set -e
T=target; mkdir -p $T/classes $T/generated-sources/r $T/aarx
S=""; P=""
for a in $T/aar/*.aar; do
  n=$(basename $a .aar); rm -rf $T/aarx/$n; mkdir -p $T/aarx/$n; (cd $T/aarx/$n && unzip -q ../../aar/$n.aar)
  [ -f $T/aarx/$n/classes.jar ] && (cd $T/classes && unzip -q -o ../aarx/$n/classes.jar -x 'META-INF/*')
  [ -d $T/aarx/$n/res ] && [ -n "$(ls $T/aarx/$n/res)" ] && S="$S -S $T/aarx/$n/res"
  P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $T/aarx/$n/AndroidManifest.xml)"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages ${P#:}
