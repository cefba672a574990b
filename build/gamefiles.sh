#!/bin/bash
# Makes the stand-in download host's files (downloads.example) from the placeholder game tree in
# stubs/game: a zip package for SAMP/ and one for the rest, models/gta3.img served in chunks, and
# the manifest.json that lists them, under target/stubs/served/downloads.example. It also writes the
# app's bundled manifest of the same files, src/main/assets/game-files-manifest.json, whose
# gameVersion is the served filesVersion. Sizes and hashes are computed here from the files.
set -euo pipefail
tree=stubs/game
out=$PWD/target/stubs/served/downloads.example
asset=src/main/assets/game-files-manifest.json
base=https://downloads.example
version=1.0.0
chunked=models/gta3.img
size() { stat -c %s "$1"; }
sha() { sha256sum "$1" | cut -d' ' -f1; }
join() { local IFS=,; echo "$*"; }

rm -rf "$out" && mkdir -p "$out/packages" "$out/chunks" src/main/assets
files=$(cd $tree && find . -type f | sed 's#^\./##' | LC_ALL=C sort)
download=0 installed=0 packages=() chunks=() critical=() entries=()
for id in core samp; do
  if [ $id = samp ]; then list=$(grep '^SAMP/' <<<"$files"); else list=$(grep -v -e '^SAMP/' -e "^$chunked\$" <<<"$files"); fi
  (cd $tree && jar --create --no-manifest --file "$out/packages/$id.zip" $list)
  bytes=0 count=0
  for f in $list; do bytes=$((bytes + $(size $tree/$f))); count=$((count + 1)); done
  zip=$out/packages/$id.zip
  packages+=("{\"id\":\"$id\",\"type\":\"zip\",\"size\":$(size $zip),\"sha256\":\"$(sha $zip)\",\"installedSize\":$bytes,\"fileCount\":$count,\"installRoot\":\".\",\"group\":\"$id\",\"url\":\"$base/packages/$id.zip\",\"relativeUrl\":\"packages/$id.zip\"}")
  download=$((download + $(size $zip))) installed=$((installed + bytes))
done
split -b 1024 -d -a 3 --numeric-suffixes=1 $tree/$chunked "$out/chunks/$(basename $chunked)."
for c in "$out"/chunks/*; do
  n=$(basename "$c")
  chunks+=("{\"index\":$((10#${n##*.})),\"size\":$(size "$c"),\"sha256\":\"$(sha "$c")\",\"url\":\"$base/chunks/$n\",\"relativeUrl\":\"chunks/$n\"}")
  download=$((download + $(size "$c")))
done
installed=$((installed + $(size $tree/$chunked)))

for f in $files; do
  s=$(size $tree/$f) h=$(sha $tree/$f)
  critical+=("{\"path\":\"$f\",\"size\":$s,\"sha256\":\"$h\"}")
  # the two files the game and the launcher rewrite are checked for shape, not hash
  case $f in
    Adjustable.cfg) kind='"category":"PROTECTED_CRITICAL","integrityMode":"MUTABLE_RUNTIME","restorable":false,"modifiable":false';;
    SAMP/settings.ini) kind='"category":"PROTECTED_CRITICAL","integrityMode":"LAUNCHER_MANAGED","restorable":false,"modifiable":false';;
    *) kind='"category":"OFFICIAL_UNCHANGED","integrityMode":"SHA256","restorable":true,"modifiable":true';;
  esac
  case $f in SAMP/*) source=samp;; $chunked) source=chunks;; *) source=core;; esac
  entries+=("    {\"path\":\"$f\",\"size\":$s,\"sha256\":\"$h\",$kind,\"required\":true,\"source\":\"$source\"}")
done

cat > "$out/manifest.json" <<J
{"schemaVersion":1,"releaseId":"standin-$version","generatedAt":"2026-01-01T00:00:00Z","baseUrl":"$base/",
"filesVersion":"$version","totalDownloadSize":$download,"totalInstalledSize":$installed,
"packages":[$(join "${packages[@]}")],
"chunkedFiles":[{"path":"$chunked","size":$(size $tree/$chunked),"totalSize":$(size $tree/$chunked),"sha256":"$(sha $tree/$chunked)","chunks":[$(join "${chunks[@]}")]}],
"criticalFiles":[$(join "${critical[@]}")]}
J
{ echo "{\"manifestVersion\":1,\"gameVersion\":\"$version\",\"basePath\":\".\",\"generatedAt\":\"2026-01-01T00:00:00Z\",\"files\":["
  (IFS=$'\n'; echo "${entries[*]}") | sed '$!s/$/,/'
  echo ']}'; } > $asset
