#!/usr/bin/env bash
# Copies the source tree to the directory the compilers read, less the files named in the
# pom's build.exclusions (one path a line, relative to the source root).
#   sources.sh <src/main/java> <target/main-src> <exclusions>
set -euo pipefail
SRC=$1
OUT=$2
rm -rf "$OUT"
mkdir -p "$OUT"
cp -r "$SRC/." "$OUT/"
n=0
for f in ${3:-}; do
  if [ ! -f "$OUT/$f" ]; then echo "sources.sh: excluded file $f does not exist" >&2; exit 1; fi
  rm "$OUT/$f"
  n=$((n + 1))
done
echo "sources.sh: $n files left out of the build"
