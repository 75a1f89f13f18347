#!/usr/bin/env bash
# Unpacks the support library's AARs onto the class paths and links the app's resources with theirs:
# aapt makes R (com.jalrovia.sportdv and each AAR's package) and the resource package that Robolectric loads.
set -euo pipefail
T="$1"; FW=/usr/share/android-framework-res/framework-res.apk; U="$T/aar-unpacked"
rm -rf "$U"; mkdir -p "$U" "$T/classes" "$T/test-classes" "$T/generated-sources/r"
unjar() { local all n; all=$(unzip -Z1 "$1"); n=$(grep -vc '^META-INF/' <<<"$all" || true)
	[ "$n" -gt 0 ] || return 0
	if grep -q '^META-INF/' <<<"$all"; then unzip -qo "$1" -x 'META-INF/*' -d "$2"; else unzip -qo "$1" -d "$2"; fi; }
S_ARGS=(); PKGS=()
for a in "$T"/aars/*.aar; do [ -e "$a" ] || continue
	d="$U/$(basename "$a" .aar)"; mkdir -p "$d"; unzip -qo "$a" -d "$d"
	for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unjar "$j" "$T/classes"; done
	if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then S_ARGS+=(-S "$d/res"); fi
	p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1); if [ -n "$p" ]; then PKGS+=("$p"); fi
done
for a in "$T"/aars-test/*.aar; do [ -e "$a" ] || continue
	d="$U/test-$(basename "$a" .aar)"; mkdir -p "$d"; unzip -qo "$a" -d "$d"
	for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unjar "$j" "$T/test-classes"; done
done
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${S_ARGS[@]}" \
	-I "$FW" -J "$T/generated-sources/r" ${EXTRA:+--extra-packages "$EXTRA"} -F "$T/app-resources.ap_"
mkdir -p "$T/test-classes/com/android/tools"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$(pwd)/src/main/AndroidManifest.xml" \
	"$(cd "$T" && pwd)/app-resources.ap_" > "$T/test-classes/com/android/tools/test_config.properties"
