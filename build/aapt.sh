#!/usr/bin/env bash
# Unpacks the AARs onto the class path, compiles the resources with Debian's aapt (v1) into R classes
# that keep the committed ids, and points Robolectric at the result. Argument: the android-all jar.
set -euo pipefail
T=$PWD/target; L=$T/lib; C=$T/classes; R=$T/generated-sources/r; FW=/usr/share/android-framework-res/framework-res.apk
# Nothing to do when the resource package is newer than every input.
[ -f "$T"/itcnetmax.ap_ ] && [ -z "$(find src/main/res src/main/AndroidManifest.xml src/main/java/*/*/R.java \
  src/main/java/*/*/*/R.java "$0" -newer "$T"/itcnetmax.ap_)" ] && exit 0
rm -rf "$L" "$R" "$T"/pins "$T"/ext; mkdir -p "$L" "$C" "$R" "$T"/pins/values "$T"/ext/res/values

# Classes: each jar, and each AAR's classes.jar and libs/*.jar, unzipped into target/classes.
jars() { for j in "$@"; do
  unzip -qo "$j" -x 'META-INF/*' module-info.class -d "$C" >/dev/null 2>&1
  unzip -qo "$j" 'META-INF/*.kotlin_module' -d "$C" 2>/dev/null || true
done; }
res=(); pkgs=()
for f in "$T"/aar/*; do
  case $f in
    *.jar) jars "$f" ;;
    *.aar) d=$L/$(basename "$f" .aar); unzip -qo "$f" -d "$d"
      jars $(ls "$d"/classes.jar "$d"/libs/*.jar 2>/dev/null)
      pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d"/AndroidManifest.xml | head -1))
      [ -d "$d"/res ] && res+=(-S "$d"/res) ;;
  esac
done

# aapt v1 can't read some newer library resource syntax: rewrite it.
macros=$(cat "$L"/*/res/values/values.xml | sed -n 's#.*<macro name="\([^"]*\)">\([^<]*\)</macro>.*#s|@macro/\1\\([<"]\\)|\2\\1|g#p')
for v in "$L"/*/res/values*/*.xml; do
  sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' -e '/<macro /d' -e "$macros" \
    -e 's#<dimen name="\([^"]*\)">\([^<]*%\)</dimen>#<item name="\1" type="dimen">\2</item>#g' \
    -e 's#\(<attr name="android:[^"]*"\) format="[^"]*"#\1#g' -e 's#<attr format="[^"]*" \(name="android:\)#<attr \1#g' "$v"
done
find "$L"/*/res -name '*.xml' -not -path '*/values*' -exec sed -i -e 's#"@id/#"@+id/#g' -e "$macros" {} +

# Framework resources newer than framework-res.apk (API 29), declared with their API-35 ids.
mkdir -p "$T"/ext/r && (cd "$T"/ext/r && unzip -qo "$1" 'android/R$*')
aapt dump resources "$FW" | sed -n 's#.*spec resource 0x[0-9a-f]* android:\([a-z]*\)/\([^:]*\):.*#\1 \2#p' | tr . _ > "$T"/ext/fw.txt
for t in attr bool color dimen drawable id string; do
  javap -constants -cp "$T"/ext/r "android.R\$$t" | sed -n "s/.*static final int \([A-Za-z0-9_]*\) = \([0-9]*\);/$t \1 \2/p"
done | awk 'NR==FNR { fw[$1" "$2]; next } !($1" "$2 in fw) {
  v["attr"] = "<attr name=\"%s\" format=\"reference|string|integer|boolean|color|float|dimension|fraction\"/>"
  v["bool"] = "<bool name=\"%s\">false</bool>"; v["color"] = "<color name=\"%s\">#0000</color>"
  v["dimen"] = "<dimen name=\"%s\">0dp</dimen>"; v["drawable"] = "<drawable name=\"%s\">#0000</drawable>"
  v["id"] = "<item type=\"id\" name=\"%s\"/>"; v["string"] = "<string name=\"%s\"></string>"
  printf v[$1] "<public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", $2, $1, $2, $3
}' "$T"/ext/fw.txt - | { echo '<resources>'; cat; echo '</resources>'; } > "$T"/ext/res/values/values.xml
echo '<manifest package="android"/>' > "$T"/ext/AndroidManifest.xml
aapt package -f -x -M "$T"/ext/AndroidManifest.xml -S "$T"/ext/res -F "$T"/ext.apk

# Two runs: the first lists what exists, the second pins the committed R ids onto it.
run() { aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S "$T"/pins -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -I "$T"/ext.apk -I "$FW" -J "$R" --output-text-symbols "$T" -F "$T"/itcnetmax.ap_ 2>"$T"/aapt.log || { grep -v entryCount "$T"/aapt.log; exit 1; }; }
echo '<resources/>' > "$T"/pins/values/public.xml
run
awk 'FNR == 1 { lib = FILENAME ~ /androidx/ } /class [a-z]+ \{/ { t = $5 }
  NR == FNR { have[$2" "$3]; next }
  match($0, /static int [A-Za-z0-9_]+ = [0-9]+;/) && t != "styleable" && !(lib && (t == "attr" || t == "anim")) {
    split(substr($0, RSTART, RLENGTH - 1), w, " "); if (!((t" "w[3]) in have)) next
    n = w[3]; if (t == "style") gsub(/_/, ".", n); if (t == "id") printf "<item type=\"id\" name=\"%s\"/>", n
    printf "<public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", t, n, w[5]
  }' "$T"/R.txt src/main/java/com/branevia/itcnetmax/R.java src/main/java/androidx/fragment/R.java \
  | { echo '<resources>'; cat; echo '</resources>'; } > "$T"/pins/values/public.xml
run
rm "$R"/com/branevia/itcnetmax/R.java "$R"/androidx/fragment/R.java

mkdir -p "$C"/com/android/tools "$T"/assets
printf '%s\n' "android_merged_manifest=$PWD/src/main/AndroidManifest.xml" "android_merged_assets=$T/assets" \
  "android_resource_apk=$T/itcnetmax.ap_" "android_custom_package=com.branevia.itcnetmax" > "$C"/com/android/tools/test_config.properties
