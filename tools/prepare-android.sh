#!/usr/bin/env bash
# Build steps that Gradle's Android plugin would do, run by Maven in generate-sources (pom.xml):
# explode the AARs into target/classes, make R and the resources apk with Debian's aapt, fetch
# HeadlessJsTaskWorker from npm, build the native HTTPS client and the stand-ins' key store.
set -euo pipefail
target=${1:-target}
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/aar-x"
target=$(cd "$target" && pwd)

# The first commit's sources, less the classes left out of the build (README).
rm -rf "$target/src-main"
cp -r src/main/java "$target/src-main"
rm -f "$target/src-main/com/google/android/gms/home/matter/commissioning/zzb.java" \
      "$target/src-main/com/google/android/gms/home/matter/commissioning/internal/CommissioningClientLifecycleHolder.kt"

# AAR classes into target/classes; never overwrite, so classes compiled from stubs/ stay.
res_args=()
packages=()
for aar in "$target"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/aar-x/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
  fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -n "$jar" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'META-INF/*.EC' 'META-INF/MANIFEST.MF' -d "$target/classes"
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # Debian's aapt reads neither form below.
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar"\s*/>#<attr format="float" name="android_lStar"/>#g' {} +
    res_args+=(-S "$dir/res")
    package=$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$package" ] && packages+=("$package")
  fi
done

# R for the app (Kotlin and javac) and for each library with resources (javac only).
rm -rf "$target/generated-sources/r" "$target/generated-sources/r-app"
mkdir -p "$target/generated-sources/r" "$target/generated-sources/r-app/global/nature/remo"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  --custom-package global.nature.remo --extra-packages "$extra" \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" -F "$target/resources.apk"
cp "$target/generated-sources/r/global/nature/remo/R.java" "$target/generated-sources/r-app/global/nature/remo/"

# Robolectric reads the app's resources and manifest from here.
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/resources.apk
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_merged_assets=$(pwd)/src/main/assets
android_custom_package=global.nature.remo
EOF

# HeadlessJsTaskWorker, from its npm package (Java source).
if [ ! -d "$target/npm/package" ]; then
  mkdir -p "$target/npm"
  (cd "$target/npm" && npm pack --silent react-native-headless-task-worker@1.0.0 >/dev/null && tar xzf react-native-headless-task-worker-1.0.0.tgz)
fi

# The native HTTPS client that MyNativeHttpsClientModule loads.
java_home=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p "$target/native"
gcc -shared -fPIC -O2 -o "$target/native/libnativehttpsclient-lib.so" src/main/cpp/nativehttpsclient.c \
  -I"$java_home/include" -I"$java_home/include/linux" -lssl -lcrypto

# Key store of the stand-in servers (stubs/), trusted by the test and start runs, and the host
# names that point the vendor's API and the device's address at this machine.
mkdir -p "$target/standin"
if [ ! -f "$target/standin/standin.p12" ]; then
  keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -dname CN=app-api.vendor.example \
    -ext san=dns:app-api.vendor.example,dns:localhost,ip:127.0.0.1 -validity 3650 -storetype PKCS12 \
    -keystore "$target/standin/standin.p12" -storepass changeit -keypass changeit
fi
printf '127.0.0.1 localhost app-api.vendor.example\n' > "$target/standin/hosts"
# The device speaks only TLS_RSA_WITH_AES_256_CBC_SHA256, which this JDK disables: the runs take
# the JDK's list of disabled TLS algorithms less TLS_RSA_*.
awk '/^jdk.tls.disabledAlgorithms=/ { on = 1 }
  on { line = line $0; if ($0 !~ /\\$/) { on = 0; gsub(/\\/, "", line); gsub(/ *TLS_RSA_\*,/, "", line); print line } }' \
  "$java_home/conf/security/java.security" > "$target/standin/java.security"
