#!/usr/bin/env bash
# Builds the stand-in for the absent native core libkage_jni (kage_jni.c, written from the callers
# in KageCore.java) into stubs/kage_jni/build/libkage_jni.so. Portable C: works on x86 and Arm.
set -euo pipefail
cd "$(dirname "$0")"
JH="${JAVA_HOME:-}"
if [ -z "$JH" ] || [ ! -f "$JH/include/jni.h" ]; then
  JH="$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")"
fi
[ -f "$JH/include/jni.h" ] || { echo "jni.h not found under $JH/include (set JAVA_HOME)" >&2; exit 1; }
[ -f /usr/include/zlib.h ] || echo "warning: zlib.h missing; install zlib1g-dev" >&2
mkdir -p build
gcc -shared -fPIC -O2 -Wall -Wextra -I"$JH/include" -I"$JH/include/linux" \
  -o build/libkage_jni.so kage_jni.c -lz -lm
echo "built $(pwd)/build/libkage_jni.so"
