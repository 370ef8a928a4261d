#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied, and has aapt make
# R.java for the app and every library package, and the resource table that Robolectric loads.
set -e
T=target
mkdir -p $T/classes $T/test-classes
for f in $T/aar/*.aar $T/aar-test/*.aar; do
  d=${f%.aar}; out=$T/classes; case $f in $T/aar-test/*) out=$T/test-classes;; esac
  unzip -qo $f -d $d
  for j in $d/classes.jar $d/libs/*.jar; do if [ -f $j ]; then unzip -qo $j -d $out; fi; done
done
# aapt v1 reads neither the <id name="x"/> shorthand nor android:lStar (API 31) against the API 29 framework.
sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item name="\1" type="id"/>#g' -e '/android:lStar/d' $T/aar*/*/res/values/*.xml
# The "merged" manifest: the app's, and ui-test-manifest's ComponentActivity for createComposeRule.
sed 's#</application>#<activity android:name="androidx.activity.ComponentActivity" android:exported="true"/></application>#' \
  src/main/AndroidManifest.xml > $T/AndroidManifest.xml
rm -rf $T/gen && mkdir -p $T/gen
aapt package -f -m --auto-add-overlay -M $T/AndroidManifest.xml -S src/main/res $(printf -- '-S %s ' $T/aar*/*/res) \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/gen -F $T/app.ap_ \
  --extra-packages $(sed -n 's/.*package="\([^"]*\)".*/\1/p' $T/aar*/*/AndroidManifest.xml | sort -u | paste -sd:)
javac -nowarn -d $T/classes $(find $T/gen -name '*.java')
