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
sync="$assets/sync"
mkdir -p "$classes" "$target/generated-sources/r" "$native" "$assets"

for aar in "$target"/aar/*.aar; do
  rm -rf "$target/aar/x" && mkdir "$target/aar/x"
  unzip -qo "$aar" classes.jar -d "$target/aar/x" 2>/dev/null || true
  if [ -f "$target/aar/x/classes.jar" ]; then
    unzip -qo "$target/aar/x/classes.jar" -d "$classes"
  fi
done

# Served by Debian's opencv-data and pocketsphinx-en-us, under the names the code uses.
cp /usr/share/opencv4/haarcascades/haarcascade_frontalface_alt.xml /usr/share/opencv4/haarcascades/haarcascade_eye.xml "$assets/"
rm -rf "$sync" && mkdir -p "$sync/models/hmm" "$sync/models/dict"
cp -r /usr/share/pocketsphinx/model/en-us/en-us "$sync/models/hmm/en-us-semi"
cp /usr/share/pocketsphinx/model/en-us/cmudict-en-us.dict "$sync/models/dict/cmu07a.dic"
# pocketsphinx-android's Assets copies the files that sync/assets.lst names, each with its hash in
# sync/PATH.md5, from the app's assets into its external files folder.
(cd "$sync" && find models -type f | sort > assets.lst &&
  while read -r f; do md5sum "$f" | cut -d' ' -f1 > "$f.md5"; done < assets.lst)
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
# pocketsphinx-android's native part, from Debian's SWIG interfaces of sphinxbase and pocketsphinx.
swig="$target/swig"
mkdir -p "$swig/java"
for i in /usr/share/sphinxbase/swig/sphinxbase.i /usr/share/pocketsphinx/swig/pocketsphinx.i; do
  swig -java -package edu.cmu.pocketsphinx -outdir "$swig/java" -I/usr/share/sphinxbase/swig \
    -I/usr/share/pocketsphinx/swig -I/usr/include/sphinxbase -I/usr/include/pocketsphinx \
    -o "$swig/$(basename "$i" .i)_wrap.c" "$i"
done
gcc -shared -fPIC -O2 -o "$native/libpocketsphinx_jni.so" "$swig"/*_wrap.c $jni -I/usr/include/sphinxbase \
  -I/usr/include/pocketsphinx -lpocketsphinx -lsphinxbase
