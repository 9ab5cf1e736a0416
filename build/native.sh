#!/usr/bin/env bash
# Builds the app's native library libnative-search (src/main/c) with the machine's gcc, for the
# machine it runs on (x86 or Arm), into target/native, where the tests' java.library.path points.
# Run by Maven in compile. Argument: the JDK home (for jni.h).
set -euo pipefail
cd "$(dirname "$0")/.."
jdk=${1:-${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}}
out=target/native
mkdir -p $out
gcc -std=c99 -D_POSIX_C_SOURCE=200809L -O2 -Wall -Werror -fPIC -shared \
  -I"$jdk/include" -I"$jdk/include/linux" \
  -o $out/libnative-search.so src/main/c/native-search.c -lpthread
