#!/bin/sh
# Builds the plain JNI stand-in for the native core (not the product's implementation).
# Usage: build.sh <jni-headers-dir> <output-dir>
set -e
headers=$1
out=$2
src=$(cd "$(dirname "$0")" && pwd)
if [ -z "$JAVA_HOME" ]; then
  JAVA_HOME=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
fi
mkdir -p "$out"
cc() {
  lib=$1
  shift
  gcc -shared -fPIC -O2 -Wall -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" -I"$headers" \
    -o "$out/$lib" "$@" -lpthread
}
cc libNetService.so "$src/contentbuffer.c" "$src/correlationid.c" "$src/nativemodule.c"
cc libRtMonitoring.so "$src/rtmonitoring.c"
