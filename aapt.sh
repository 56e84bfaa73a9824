#!/usr/bin/env bash
# Compiles src/main/res with Debian's aapt into target/resources.ap_, the resource package that
# Robolectric loads, and stops the build when aapt's R differs from the kept R.java in any name or value.
set -euo pipefail
cd "$(dirname "$0")"
mkdir -p target/aapt
aapt package -f -m -J target/aapt -M src/main/AndroidManifest.xml -S src/main/res \
  -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_
entries() { awk '/static final class/ {c = $5} /static final int/ {print c "." $5}' "$1" | sort; }
r=uistore/fieldsystem/twinkle_free/R.java
if ! diff <(entries "target/aapt/$r") <(entries "src/main/java/$r"); then
  echo "aapt's R.java (<) differs from src/main/java/$r (>)" >&2
  exit 1
fi
