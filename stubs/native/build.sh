#!/usr/bin/env bash
# Build step (generate-resources) for the stand-in of the native decoder library: compiles
# stubs/native/serdechko-native-lib.c with gcc against the running JDK's JNI headers into
# target/native/libserdechko-native-lib.so, where the tests' java.library.path points.
# Usage: build.sh JAVA_HOME OUTPUT_DIR
set -euo pipefail
jdk=$1
out=$2
cd "$(dirname "$0")"
inc=$jdk/include
[ -f "$inc/jni.h" ] || inc=$(dirname "$jdk")/include
mkdir -p "$out"
gcc -std=gnu11 -O2 -fPIC -shared -Wall -I"$inc" -I"$inc/linux" \
    -o "$out/libserdechko-native-lib.so" serdechko-native-lib.c -lm
