#!/usr/bin/env bash
# The Android part of the Maven build (run by maven-antrun-plugin at generate-sources; $1 is the
# class path of AGP's manifest merger). It does what an Android build does before javac:
#  - unpacks every AAR of target/aars and puts its classes on the class path (target/classes);
#  - merges the app's manifest with the libraries' manifests;
#  - compiles and links all resources with Debian's aapt2 against framework-res.apk (API 29),
#    keeping the ids of the committed R classes through --stable-ids, and writes R sources;
#  - writes Robolectric's test_config.properties.
set -euo pipefail
merger_cp=$1
framework=/usr/share/android-framework-res/framework-res.apk
cap=node_modules/@capacitor
out=target/android
gen=target/generated-sources/r
rm -rf "$out" "$gen"
mkdir -p "$out/aar" "$out/res" "$out/flat" "$out/assets" "$gen" target/classes \
    target/test-classes/com/android/tools

# 1. AARs: classes onto the class path, manifests, res and assets aside.
lib_manifests=()
res_dirs=()
packages=()
for aar in target/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$out/aar/$name
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d target/classes; fi
    done
    if [ -d "$dir/assets" ]; then cp -r "$dir/assets/." "$out/assets/"; fi
    lib_manifests+=("$dir/AndroidManifest.xml")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    if [ -d "$dir/res" ]; then res_dirs+=("$dir/res"); fi
done
res_dirs+=("$cap/android/capacitor/src/main/res" "$cap/splash-screen/android/src/main/res"
    src/main/res)
packages+=(com.getcapacitor.android com.capacitorjs.plugins.splashscreen)
cp -r "$cap/android/capacitor/src/main/assets/." src/main/assets/. "$out/assets/"

# 2. The merged manifest, as the app's build merges it (Capacitor's own manifests are empty).
# Robolectric reads it whole; aapt2 links a copy without foregroundServiceType="health" (API 34),
# which API 29's framework lacks.
java -cp "$merger_cp" com.android.manifmerger.Merger \
    --main src/main/AndroidManifest.xml \
    --libs "$(IFS=:; echo "${lib_manifests[*]}")" \
    --property PACKAGE=com.zaltelin.user --remove-tools-declarations \
    --out "$out/AndroidManifest.xml"
sed 's/ *android:foregroundServiceType="health"//' "$out/AndroidManifest.xml" > "$out/link-manifest.xml"

# 3. Resources, each library's into its own archive, the app's last. Folders qualified above
# API 29 are left out, and core's android:lStar (API 31) becomes a local attr of the same field
# name, so androidx.core.R.styleable.ColorStateListItem_android_lStar still exists.
i=0
for res in "${res_dirs[@]}"; do
    i=$((i + 1))
    staged=$out/res/$i
    cp -r "$res" "$staged"
    find "$staged" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)' -exec rm -rf {} +
    for f in $(grep -rl 'android:lStar' "$staged" || true); do
        sed -i -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/' \
            -e 's/android:lStar="[^"]*"//' "$f"
    done
    aapt2 compile --dir "$staged" -o "$out/flat/$i.zip"
done

# 4. The committed R classes keep their numbers: every non-styleable field becomes a stable id.
for r in src/main/java/com/zaltelin/user/R.java src/main/java/androidx/coordinatorlayout/R.java; do
    awk '/class [a-z]+ \{/ { type = $5 }
         type != "styleable" && /public static int [A-Za-z_0-9]+ = [0-9]+;/ {
             name = $4; if (type == "style") gsub(/_/, ".", name)
             printf "com.zaltelin.user:%s/%s = 0x%08x\n", type, name, $6 }' "$r"
done > "$out/stable-ids.txt"

link=(aapt2 link -I "$framework" --manifest "$out/link-manifest.xml" --auto-add-overlay
    -A "$out/assets" --java "$gen" --stable-ids "$out/stable-ids.txt" --emit-ids "$out/ids.txt"
    --extra-packages "$(IFS=:; echo "${packages[*]}" | tr -s ':' | sed 's/^://;s/:$//')"
    -o "$out/resources.ap_")
for ((j = 1; j <= i; j++)); do link+=(-R "$out/flat/$j.zip"); done
"${link[@]}"

missing=$(grep -vxFf "$out/ids.txt" "$out/stable-ids.txt" || true)
if [ -n "$missing" ]; then
    echo "aapt2 did not keep these committed ids:" >&2
    echo "$missing" >&2
    exit 1
fi
# The committed R classes stand in for their generated twins.
rm -f "$gen/com/zaltelin/user/R.java" "$gen/androidx/coordinatorlayout/R.java"

# 5. Robolectric's view of the built app.
cat > target/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/$out/AndroidManifest.xml
android_resource_apk=$PWD/$out/resources.ap_
android_custom_package=com.zaltelin.user
EOF
