#!/bin/bash
# Builds the tests' AML mods (src/test/native) with Debian's aarch64 cross gcc into target/aml-mods.
set -euo pipefail
out=target/aml-mods
mkdir -p $out
build() { aarch64-linux-gnu-gcc -shared -fPIC -nostdlib -Os -Wl,-soname,libtestmod.so,-z,max-page-size=4096 "$@" src/test/native/aml_test_mod.c; }
build -DVERSION='"1.0"' -o $out/v1.so
build -DVERSION='"2.0"' -o $out/v2.so
build -DVERSION='"1.0"' -DLARGE_BSS -o $out/large-bss.so
