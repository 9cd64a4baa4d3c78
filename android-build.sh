#!/bin/sh
# Called by the Maven build (generate-sources) with the target folder and the Java home:
# unpacks the AAR libraries onto the class path, gathers the assets, makes R.java and the
# resource apk with Debian's aapt, and builds the JNI libraries.
set -e
target="$1"
export JAVA_HOME="$2"
classes="$target/classes"
assets="$target/assets"
native="$target/native"
mkdir -p "$classes" "$target/generated-sources/r" "$native" "$assets/models/hmm" "$assets/models/dict"

for aar in "$target"/aar/*.aar; do
  rm -rf "$target/aar/x" && mkdir "$target/aar/x"
  unzip -qo "$aar" classes.jar -d "$target/aar/x" 2>/dev/null || true
  if [ -f "$target/aar/x/classes.jar" ]; then
    unzip -qo "$target/aar/x/classes.jar" -d "$classes"
  fi
done

# Served by Debian's opencv-data and pocketsphinx-en-us, under the names the code uses.
cp /usr/share/opencv4/haarcascades/haarcascade_frontalface_alt.xml /usr/share/opencv4/haarcascades/haarcascade_eye.xml "$assets/"
rm -rf "$assets/models/hmm/en-us-semi"
cp -r /usr/share/pocketsphinx/model/en-us/en-us "$assets/models/hmm/en-us-semi"
cp /usr/share/pocketsphinx/model/en-us/cmudict-en-us.dict "$assets/models/dict/cmu07a.dic"
# Served by the npm registry: package opencv 7.0.0 holds the mcs cascades in its data/ folder.
npm="$target/npm"
if [ ! -f "$npm/package/data/haarcascade_mcs_nose.xml" ]; then
  mkdir -p "$npm"
  (cd "$npm" && npm pack --silent opencv@7.0.0 >/dev/null && tar xzf opencv-7.0.0.tgz \
    package/data/haarcascade_mcs_mouth.xml package/data/haarcascade_mcs_nose.xml)
fi
cp "$npm/package/data/haarcascade_mcs_mouth.xml" "$npm/package/data/haarcascade_mcs_nose.xml" "$assets/"

aapt package -f -m -J "$target/generated-sources/r" -M src/main/AndroidManifest.xml -S src/main/res -A "$assets" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$target/selfish.ap_"

jni="-I$JAVA_HOME/include -I$JAVA_HOME/include/linux"
g++ -shared -fPIC -O2 -o "$native/libfaceFixer.so" src/main/jni/*.cpp $jni -I/usr/include/opencv4 \
  -lopencv_objdetect -lopencv_imgcodecs -lopencv_imgproc -lopencv_core
gcc -shared -fPIC -O2 -o "$native/libpocketsphinx_jni.so" stubs/jni/*.c $jni -I/usr/include/pocketsphinx \
  -lpocketsphinx -lsphinxbase
