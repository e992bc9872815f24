#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks each AAR's classes into target/classes
# (test-only AARs into target/test-classes), links the app's and the AARs' resources with
# Debian's aapt into the R classes and target/app.ap_, and writes the config Robolectric reads.
set -euo pipefail
base=${1:-$(pwd)}
target=$base/target
framework=/usr/share/android-framework-res/framework-res.apk
# R classes of the app's own resource packages (they share the app's resource ids).
own_packages=com.alnoro.wrenda.commonlibrary:com.zalrolix.fplib:com.zalrolix.resources:com.zalrolix.mydeals:com.zalrolix.res:com.zalrolix.app:com.zalrolix.wrenda

old_r=$(cat "$target/generated-sources/r.md5" 2>/dev/null || true)
rm -rf "$target/aar" "$target/generated-sources/r"
mkdir -p "$target/aar" "$target/classes" "$target/test-classes" "$target/generated-sources/r"

extra=$own_packages
res_args=()
for aar in "$target"/aars/all/*.aar; do
  [ -e "$aar" ] || continue
  name=$(basename "$aar" .aar)
  dir=$target/aar/$name
  mkdir -p "$dir"
  { unzip -qo "$aar" -x 'jni/*' -d "$dir" 2>&1 | grep -v '^caution' || true; }
  dest=$target/classes
  [ -e "$target/aars/main/$name.aar" ] || dest=$target/test-classes
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -e "$jar" ] && { unzip -qo "$jar" -x 'META-INF/*' -d "$dest" 2>&1 | grep -v '^caution' || true; }
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && [ "$dest" = "$target/classes" ]; then
    # aapt 10 reads aapt2-era XML only after these text fixes.
    find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#(<attr [^>]*name="android:[^"]*")\s+format="[^"]*"#\1#g' \
      -e 's#(<attr )format="[^"]*"\s+(name="android:[^"]*")#\1\2#g' {} +
    find "$dir/res" -name '*.xml' -path '*/layout*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
    res_args+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ] && [ "$dest" = "$target/classes" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && extra=$extra:$pkg
  fi
done

assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  -S "$base/src/main/res" "${res_args[@]}" "${assets[@]}" \
  -J "$target/generated-sources/r" --extra-packages "$extra" \
  -F "$target/app.ap_" 2>&1 | { grep -v 'nothing matches overlay file' || true; }

# javac inlines R's constants: when they change, the app's classes compile again.
new_r=$(cd "$target/generated-sources/r" && find . -name R.java | sort | xargs cat | md5sum)
if [ "$new_r" != "$old_r" ]; then
  find "$target"/classes/com/{alnoro,zalrolix} "$target"/test-classes/com/{alnoro,zalrolix} -name '*.class' \
    ! -name 'R.class' ! -name 'R$*.class' -delete 2>/dev/null || true
fi
echo "$new_r" > "$target/generated-sources/r.md5"

# Kotlin reads the Java sources beside its own: a tree of links to them, copies such as
# A.2.java left out (one class, one source).
rm -rf "$target/kotlin-sources"
cp -rs "$base/src/main/java" "$target/kotlin-sources"
find "$target/kotlin-sources" \( -name '*.*.java' -o -name '*$*' \) -delete

conf=$target/test-classes/com/android/tools
mkdir -p "$conf"
cat > "$conf/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_resources=$base/src/main/res
android_merged_assets=$base/src/main/assets
android_resource_apk=$target/app.ap_
android_custom_package=com.zalrolix.wrendait
EOF
