#!/usr/bin/env bash
# Unpacks the support/Room AARs onto the class paths, runs Debian's aapt for R and the
# resource table, and tells Robolectric where they are.
set -euo pipefail
base=$1
t=$base/target
fw=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r" "$t/aars/x"
res_args=() pkgs=()
for scope in main test; do
  dest=$t/classes; [[ $scope == test ]] && dest=$t/test-classes
  for aar in "$t/aars/$scope"/*.aar; do
    [[ -e $aar ]] || continue
    x=$t/aars/x/$(basename "$aar" .aar)
    rm -rf "$x"; mkdir -p "$x"
    unzip -q -o "$aar" -d "$x"
    if [[ -f $x/classes.jar ]]; then
      (cd "$dest" && unzip -q -o "$x/classes.jar" -x 'META-INF/*' 2>/dev/null || [[ $? == 11 ]])
      if [[ $scope == main ]]; then
        for p in android/support/v7/appcompat android/support/v7/recyclerview android/support/compat android/support/coordinatorlayout; do
          n=$(unzip -p "$x/classes.jar" | grep -a -c "$p/R\\$" || true)
          [[ $n -gt 0 ]] && pkgs+=("${p//\//.}")
        done
      fi
    fi
    [[ $scope == main && -d $x/res ]] && res_args+=(-S "$x/res")
  done
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$fw" \
  -S "$base/src/main/res" "${res_args[@]}" --extra-packages "$extra" \
  -J "$t/generated-sources/r" -F "$t/app-res.apk"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<CFG
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/app-res.apk
android_custom_package=com.peltatro.training
CFG
