#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, phase generate-sources) after maven-dependency-plugin
# has copied every AAR dependency to target/aar/.
#  1. extracts each AAR; its classes.jar (and libs/*.jar) go into target/classes, so that
#     javac and surefire see them (Maven itself never puts an .aar on a class path);
#  2. compiles the app's res + every library's res with aapt (v1) against the Debian
#     framework-res.apk into target/app.ap_ (read by Robolectric through
#     src/test/resources/com/android/tools/test_config.properties) and into the R.java
#     of the app and of each library package, all with the same final ids.
set -euo pipefail
cd "$(dirname "$0")"
T=target
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install android-framework-res" >&2; exit 1; }

rm -rf "$T/aar-x" "$T/generated-sources/aapt" "$T/app.ap_"
mkdir -p "$T/aar-x" "$T/classes" "$T/generated-sources/aapt"
CLASSES=$(cd "$T/classes" && pwd)

res_dirs=()
packages=()
for aar in "$T"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aar-x/$name"
  mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$CLASSES"
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # what aapt2 accepts but aapt (v1) rejects: <id name=".."/>, a format on a framework
    # attr re-declared inside a <declare-styleable>, and "@id/x" before x's "@+id/x"
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
    find "$dir/res" -name '*.xml' -not -path '*/values*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
    res_dirs+=(-S "$dir/res")
  fi
  # a library whose R.txt is not empty has code that reads its own R class
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)

# -S: the first directory wins over later ones (aapt v1), so the app's res comes first.
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml \
  -S src/main/res "${res_dirs[@]}" \
  -I "$FRAMEWORK" \
  --extra-packages "$extra" \
  -J "$T/generated-sources/aapt" \
  -F "$T/app.ap_"

# the stand-in of the native "ded" library (stubs/ded), built for this machine
JDK=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p "$T/native"
gcc -shared -fPIC -I "$JDK/include" -I "$JDK/include/linux" -o "$T/native/libded.so" stubs/ded/ded.c
