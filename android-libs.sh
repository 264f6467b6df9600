#!/usr/bin/env bash
# Build step (run by maven-antrun-plugin): unpacks the AARs that maven-dependency-plugin copied into
# target/aars, puts their classes on the class path (target/classes), and links the app's resources
# with theirs through Debian's aapt into target/resources.ap_, with the libraries' R classes in
# target/generated-sources/aapt. The app keeps its own hand-written R.java (ids pinned in public.xml).
set -euo pipefail
t=target
x=$t/aar-x
rm -rf "$x" "$t/generated-sources/aapt"
mkdir -p "$x" "$t/classes" "$t/generated-sources/aapt"
skip=('META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'META-INF/versions/*' 'module-info.class')
res=()
pkgs=()
for a in "$t"/aars/*; do
  case "$a" in
    *.jar) unzip -qqn "$a" -x "${skip[@]}" -d "$t/classes" ;;
    *.aar)
      d="$x/$(basename "$a" .aar)"
      unzip -qqo "$a" -d "$d"
      for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -qqn "$j" -x "${skip[@]}" -d "$t/classes"
      done
      if [ -d "$d/res" ]; then
        # aapt v1 knows neither android:lStar (API 31) nor the short <id name=".."/> form.
        find "$d/res" -name '*.xml' -exec sed -i -e '/android:lStar/d' -e 's/<id name=/<item type="id" name=/g' {} +
        res+=(-S "$d/res")
      fi
      if [ -s "$d/R.txt" ]; then
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
      fi ;;
  esac
done
aapt package -f --auto-add-overlay --no-version-vectors -m \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -F "$t/resources.ap_" -J "$t/generated-sources/aapt" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
rm -f "$t/generated-sources/aapt/ro/alrezo/weightcontrol/R.java"
