#!/bin/sh
# Stand-in build: compiles vcom_speex.c (the stand-in Speex JNI library) for this machine's own
# architecture into build/lib/linux_x86_64.so, the name SpeexLoader loads on 64-bit x86 Linux (on
# aarch64 it reports Speex unsupported). Put stubs/speex/build on the classpath so the library is
# found as /lib/linux_x86_64.so.
# Needs gcc, libspeex-dev and a JDK (for jni.h); running needs libspeex1.
set -e
cd "$(dirname "$0")"
JDK=$(dirname "$(dirname "$(readlink -f "$(which javac)")")")
mkdir -p build/lib
gcc -O2 -Wall -shared -fPIC -I"$JDK/include" -I"$JDK/include/linux" -o build/lib/linux_x86_64.so vcom_speex.c -lspeex -lpthread
