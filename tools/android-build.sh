#!/usr/bin/env bash
# Android build steps that Maven has no plugin for. Maven copies the AARs into target/aar (see
# pom.xml); this script unpacks them, puts their classes into target/classes (on the compile and
# test class paths), merges their assets, links the app's resources with theirs using Debian's
# aapt, and writes the R classes and the config that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."

target=$PWD/target
framework=/usr/share/android-framework-res/framework-res.apk
unpacked=$target/aar-unpacked
assets=$target/merged-assets
gen=$target/generated-sources/r

rm -rf "$unpacked" "$assets" "$gen"
mkdir -p "$unpacked" "$assets" "$gen" "$target/classes/com/android/tools"

# Resource directories in link order: the first one wins, so the app comes first, then the
# support library, then the other libraries, then androidx.
support=() others=() androidx=() packages=()
for aar in "$target"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$unpacked/$name
    unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -q -o "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'
    fi
    for jar in "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes" -x 'META-INF/*'
    done
    if [ -d "$dir/assets" ]; then
        cp -r "$dir/assets/." "$assets/"
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
    if [ -d "$dir/res" ]; then
        case $name in
            com.android.support.*) support+=("$dir/res") ;;
            androidx.*) androidx+=("$dir/res") ;;
            *) others+=("$dir/res") ;;
        esac
    fi
done
resources=("$PWD/src/main/res" "${support[@]}" "${others[@]}" "${androidx[@]}")

# aapt refuses a second definition of an enum or flag attribute (androidx repeats some of the
# support library's): later copies become bare references to the first.
perl -e '
    my %seen;
    for my $res (@ARGV) {
        my %here;
        for my $file (glob("$res/values*/*.xml")) {
            local $/; open(my $in, "<", $file) or die; my $xml = <$in>; close $in;
            my $changed = $xml =~ s{<attr\b[^>]*?\bname="([^"]+)"[^>]*(?<!/)>((?:(?!<attr\b).)*?)</attr>}{
                my ($all, $name, $body) = ($&, $1, $2);
                if ($body !~ /<(?:enum|flag)\b/) { $all }
                else { $here{$name} = 1; $seen{$name} ? "<attr name=\"$name\"/>" : $all }
            }gse;
            if ($changed) { open(my $out, ">", $file) or die; print $out $xml; close $out; }
        }
        %seen = (%seen, %here);
    }' "${resources[@]}"

sargs=()
for res in "${resources[@]}"; do sargs+=(-S "$res"); done
extra=$(IFS=:; echo "${packages[*]}")

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -I "$framework" \
    "${sargs[@]}" \
    -A "$assets" \
    -J "$gen" \
    --extra-packages "$extra" \
    -F "$target/resources.ap_"

# aapt writes a Manifest class next to every R it makes; the app's own Manifest class stays the
# only one.
find "$gen" -name Manifest.java -delete

cat > "$target/classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$assets
android_custom_package=io.pelveria.linki
EOF
