#!/usr/bin/env bash
# Android build steps that Maven has no plugin for, run in generate-sources:
# puts the classes of the AARs that maven-dependency-plugin copied on the class paths,
# links the app's and the AARs' res with Debian's aapt (R.java for every package),
# writes Robolectric's test_config.properties and the HTTPS stand-in's certificate.
set -euo pipefail
cd "$(dirname "$0")/.."
top=$PWD t=$PWD/target
fw=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/aar-x" "$t/generated-sources/r"
mkdir -p "$t/aar-x" "$t/generated-sources/r" "$t/classes" "$t/test-classes/com/android/tools"
# aapt warns at every resource of the supplement that framework-res lacks: its log is shown only on failure.
aapt() { command aapt "$@" 2>"$t/aapt.log" || { cat "$t/aapt.log" >&2; return 1; }; }
aapt package -f -x -M build/lstar/AndroidManifest.xml -S build/lstar/res -I "$fw" -F "$t/lstar.apk"
res=(-S src/main/res) pkgs=()
for aar in "$t"/aar-pruebas/*.aar; do
  n=$(basename "$aar" .aar) d=$t/aar-x/$n
  mkdir -p "$d" && (cd "$d" && jar xf "$aar")
  dest=$t/test-classes; [ -f "$t/aar/$n.aar" ] && dest=$t/classes
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && (cd "$dest" && jar xf "$j"); done
  if [ -d "$d/res" ]; then
    # Debian's aapt (Android 10) does not read <id name="x"/>.
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[^/>]*/>#<item name="\1" type="id"/>#g' {} +
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -M src/main/AndroidManifest.xml "${res[@]}" --auto-add-overlay -I "$fw" -I "$t/lstar.apk" \
  -m -J "$t/generated-sources/r" --extra-packages "$extra" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=mx.com.nornelia.asistencia
PROPS
# Certificate of the HTTPS stand-in (stubs/servicios) for the names in stubs/hosts; tests trust it.
if [ ! -f "$t/stub.p12" ]; then
  keytool -genkeypair -alias servicios -keyalg RSA -keysize 2048 -validity 3650 -dname CN=servicios \
    -ext "SAN=$(awk '{for(i=2;i<=NF;i++) printf "%sdns:%s", (i>2?",":""), $i}' stubs/hosts)" \
    -keystore "$t/stub.p12" -storetype PKCS12 -storepass nornelia -keypass nornelia >/dev/null 2>&1
fi
