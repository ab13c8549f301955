#!/bin/bash
# Build step (pom.xml, generate-resources): fetches the npm data packages quran-json 3.1.2 and
# quran-meta 6.0.17, writes the app's assets from them, and packages the manifest, src/main/res and
# the assets with Debian's aapt into target/muezzin.ap_, the resource apk that Robolectric loads.
set -e
cd "$(dirname "$0")/.."; B=$PWD; T=$B/target
mkdir -p "$T/npm" "$T/assets" "$T/classes/com/android/tools"
cd "$T/npm"
[ -f quran-json-3.1.2.tgz ] && [ -f quran-meta-6.0.17.tgz ] || npm pack --silent quran-json@3.1.2 quran-meta@6.0.17 >/dev/null
mkdir -p qj qm; tar xzf quran-json-3.1.2.tgz -C qj; tar xzf quran-meta-6.0.17.tgz -C qm
# quran.txt and en_pickthall.txt: "surah|ayah|text" lines; pages.txt: "surah|ayah" of each page's first verse.
node -e '
const fs = require("fs"), T = process.argv[1];
const ar = require(T + "/npm/qj/package/dist/quran.json"), en = require(T + "/npm/qj/package/dist/quran_en.json");
const lines = (q, f) => q.flatMap(s => s.verses.map(v => s.id + "|" + v.id + "|" + f(v).replace(/\s+/g, " "))).join("\n") + "\n";
fs.writeFileSync(T + "/assets/quran.txt", lines(ar, v => v.text));
fs.writeFileSync(T + "/assets/en_pickthall.txt", lines(en, v => v.translation));
const ids = []; ar.forEach(s => s.verses.forEach(v => ids.push(s.id + "|" + v.id)));
const P = require(T + "/npm/qm/package/lib_cjs/lists/HafsLists.cjs").HafsLists.PageList;
fs.writeFileSync(T + "/assets/pages.txt", P.slice(1, 605).map(a => ids[a - 1]).join("\n") + "\n");
' "$T"
aapt package -f -M "$B/src/main/AndroidManifest.xml" -S "$B/src/main/res" -A "$T/assets" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$T/muezzin.ap_"
python3 "$B/build/fix-ids.py" "$T/muezzin.ap_"
cat > "$T/classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_merged_resources=$B/src/main/res
android_merged_assets=$T/assets
android_resource_apk=$T/muezzin.ap_
android_custom_package=com.zalvarex.muezzin
P
