#!/bin/bash
# Builds the tests' AML mods (src/test/native) for arm64 into target/aml-mods: with Debian's
# aarch64 cross gcc, or with gcc itself on an aarch64 machine.
set -euo pipefail
out=target/aml-mods
cc=aarch64-linux-gnu-gcc
[ "$(uname -m)" = aarch64 ] && cc=gcc
mkdir -p $out
build() { $cc -shared -fPIC -nostdlib -Os -Wl,-soname,libtestmod.so,-z,max-page-size=4096 "$@" src/test/native/aml_test_mod.c; }
build -DVERSION='"1.0"' -o $out/v1.so
build -DVERSION='"2.0"' -o $out/v2.so
build -DVERSION='"1.0"' -DLARGE_BSS -o $out/large-bss.so
build -DVERSION='"1.0"' -DLONG_SYMBOL -o $out/long-symbol.so
