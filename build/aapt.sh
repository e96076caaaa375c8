#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into $1/aar: their classes go into $1/classes, and aapt makes
# R and the resource package from the app's manifest, res and assets with the AARs' res (their R
# classes through --extra-packages).
set -euo pipefail
target=$1 framework=$2
cd "$(dirname "$0")/.."
args=() packages=()
mkdir -p "$target/classes" "$target/generated-sources/r"
for aar in "$target"/aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir" classes.jar 'res/*' AndroidManifest.xml 2>/dev/null || true
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'
  if [ -d "$dir/res" ]; then
    # aapt takes an id as <item type="id">, not as the newer <id> tag.
    sed -i 's/<id name=/<item type="id" name=/' "$dir"/res/values/*.xml 2>/dev/null || true
    args+=(-S "$dir/res")
  fi
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  # androidx.fragment's R class is part of the app's sources.
  if [ -n "$package" ] && [ "$package" != androidx.fragment ]; then packages+=("$package"); fi
done
# aapt's framework (29) has no android:enableOnBackInvokedCallback: it gets a copy without it.
sed 's/ *android:enableOnBackInvokedCallback="[^"]*"//' src/main/AndroidManifest.xml > "$target/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay \
  -M "$target/AndroidManifest.xml" -S src/main/res "${args[@]}" -A src/main/assets \
  -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
