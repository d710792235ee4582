#!/bin/bash
# Compiles the app's and the libraries' resources into target/resources.ap_ and the libraries' R classes.
# The committed src/main/java/com/norvetra/R.java stays the app's R: public.xml, derived from it here,
# pins every id at its R.java value, and the R.java that aapt writes for com.norvetra is dropped.
set -e
T=target; rm -rf $T/aar-res $T/app-res $T/generated-sources/r; mkdir -p $T/aar-res $T/generated-sources/r
cp -r src/main/res $T/app-res
python3 - src/main/java/com/norvetra/R.java $T/app-res/values/public.xml <<'PY'
import re, sys
out, kind = ['<?xml version="1.0" encoding="utf-8"?>', '<resources>'], None
for line in open(sys.argv[1]):
    m = re.match(r'\s*public static final class (\w+)', line)
    if m: kind = m.group(1); continue
    m = re.match(r'\s*public static int (\w+) = (\d+);', line)
    if m:
        name = m.group(1).replace('_', '.') if kind == 'style' else m.group(1)
        out.append(f'  <public type="{kind}" name="{name}" id="0x{int(m.group(2)):08x}"/>')
open(sys.argv[2], 'w').write('\n'.join(out + ['</resources>', '']))
PY
S=(); P=()
for m in $T/aar/*/AndroidManifest.xml; do
  d=$(dirname $m); n=$(basename $d)
  [ -d $d/res ] && [ -n "$(ls -A $d/res)" ] || continue
  cp -r $d/res $T/aar-res/$n; rm -rf $T/aar-res/$n/values-v31
  find $T/aar-res/$n -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g; /android:lStar/d' {} +
  S+=(-S $T/aar-res/$n); P+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $m | head -1))
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -A src/main/assets -S $T/app-res "${S[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/resources.ap_ \
  --extra-packages $(IFS=:; echo "${P[*]}")
rm -f $T/generated-sources/r/com/norvetra/R.java
