#!/usr/bin/env bash
# Turns the Android libraries that Maven fetched into what javac and Robolectric read:
# one jar of their classes, the R classes of every library, and the resource apk that
# Debian's aapt packs from the app's res/ and the libraries' res/ and assets.
# Usage: prepare.sh <folder with the fetched .aar and .jar files>
set -euo pipefail
libs=$1
root=$(cd "$(dirname "$0")/.." && pwd)
out=$(dirname "$libs")
cap=$root/node_modules/@capacitor/android/capacitor/src/main
work=$out/unpacked
rm -rf "$work" "$out/gen" "$out/classes-merged"
mkdir -p "$work" "$out/gen" "$out/classes-merged" "$out/test-config/com/android/tools"

packages=()
res_args=()
for f in "$libs"/*.aar "$libs"/*.jar; do
  name=$(basename "$f")
  [ "$name" = android-libs.jar ] && continue
  case $name in
    *.jar) unzip -qo "$f" -x 'META-INF/*' -d "$out/classes-merged" ;;
    *.aar)
      d=$work/${name%.aar}
      mkdir -p "$d"
      unzip -qo "$f" -d "$d"
      [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -x 'META-INF/*' -d "$out/classes-merged"
      if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        # aapt 1 reads no <id name="x"/>, and its framework has no android:lStar.
        find "$d/res" -path '*values*' -name '*.xml' -exec sed -i \
          -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
          -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' \
          -e 's#android:lStar#android_lStar#g' {} +
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
        # androidx.viewpager's R is part of src/ already.
        [ "$pkg" != androidx.viewpager ] && packages+=("$pkg")
        res_args+=(-S "$d/res")
      fi ;;
  esac
done
(cd "$out/classes-merged" && jar cf "$libs/android-libs.jar" .)

mkdir -p "$out/assets"
cp -r "$cap/assets/." "$out/assets/"
[ -d "$root/src/main/assets" ] && cp -r "$root/src/main/assets/." "$out/assets/"
aapt package -f -m --auto-add-overlay \
  -M "$root/src/main/AndroidManifest.xml" \
  -S "$root/src/main/res" "${res_args[@]}" -S "$cap/res" \
  -A "$out/assets" \
  --extra-packages "$(IFS=:; echo "${packages[*]}"):com.getcapacitor.android" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -F "$out/resources.ap_" -J "$out/gen"
# The app's own R is committed in src/.
rm -rf "$out/gen/cz/zaldetia/app"

cat > "$out/test-config/com/android/tools/test_config.properties" <<CONF
android_resource_apk=$out/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$out/assets
android_custom_package=cz.zaldetia.app
CONF

# The stand-in servers' certificate, trust store and hosts file (made here, never committed).
bash "$root/stubs/tls.sh" "$out/stand-ins"
