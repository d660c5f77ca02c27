#!/usr/bin/env bash
# Build step run by Maven (exec-maven-plugin, generate-sources): unpacks the AndroidX AARs that
# maven-dependency-plugin copied to target/aars, puts their classes into target/classes, links
# src/main/res with their resources through Debian's aapt into target/resources.ap_ and generates
# the libraries' R classes. The ids of the committed R.java files are pinned through a public.xml.
set -euo pipefail
target=$1
cd "$(dirname "$0")"
app=com.daldetia.gsmmodememulator
framework=/usr/share/android-framework-res/framework-res.apk
committed="androidx.lifecycle.ktx androidx.lifecycle.viewmodel.ktx androidx.savedstate.ktx androidx.lifecycle.viewmodel.savedstate"

rm -rf "$target/aar" "$target/pinned" "$target/generated-sources/r"
mkdir -p "$target/aar" "$target/pinned/values" "$target/generated-sources/r" "$target/classes/com/android/tools"

resources=(-S src/main/res -S "$target/pinned")
packages=()
for aar in "$target"/aars/*.aar; do
    dir="$target/aar/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"
    done
    if [ -d "$dir/res" ]; then
        # aapt 1 reads <item type="id"/>, not <id/>.
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
        resources+=(-S "$dir/res")
        package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
        case " $app $committed " in *" $package "*) ;; *) packages+=("$package") ;; esac
    fi
done

rm -rf "$target/classes/META-INF"

# Every value of the committed R.java files keeps its id; each pinned id is defined too.
find src/main/java -name R.java -exec awk '
    /static final class/ { type = $5 }
    /public static int/ {
        sub(";", "", $6)
        printf "    <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", type, $4, $6
        if (type == "id") printf "    <item type=\"id\" name=\"%s\"/>\n", $4
    }' {} + | sort -u | { echo '<resources>'; cat; echo '</resources>'; } > "$target/pinned/values/public.xml"

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-crunch -M src/main/AndroidManifest.xml "${resources[@]}" \
    -I "$framework" -J "$target/generated-sources/r" --extra-packages "$extra" -F "$target/resources.ap_"
# The committed R.java is the app's R.
rm "$target/generated-sources/r/${app//.//}/R.java"

cat > "$target/classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=$app
EOF
