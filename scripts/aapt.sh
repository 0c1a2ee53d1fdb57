#!/usr/bin/env bash
# Run by Maven in generate-sources, from the project folder, after maven-dependency-plugin has copied the AARs
# into target/aar/main and target/aar/test.
# 1. Unpacks each AAR's classes.jar and libs/*.jar into target/classes (test AARs: target/test-classes).
# 2. Compiles src/main/res with every AAR's res by Debian's aapt into target/resources.ap_ (Robolectric's table).
# 3. Compiles the library R classes into target/classes (test AARs': target/test-classes).
# 4. Stops when a resource defined in src/main/res has another id than src/main/java/.../R.java gives it;
#    aapt's own app R.java is dropped, R.java stays the app's R class.
set -euo pipefail
cd "$(dirname "$0")/.."

target=target
framework=/usr/share/android-framework-res/framework-res.apk
app_r=src/main/java/eu/dorretix/imgroupkiosklauncher/R.java
gen=$target/generated-sources/aapt

command -v aapt >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$framework" ] || { echo "$framework not found: apt-get install android-framework-res" >&2; exit 1; }

res_args=(-S src/main/res)
main_packages=()
test_packages=()
for kind in main test; do
    classes=$target/classes
    [ "$kind" = test ] && classes=$target/test-classes
    mkdir -p "$classes"
    for aar in "$target"/aar/"$kind"/*.aar; do
        dir=$target/aar/$kind/$(basename "$aar" .aar)
        if [ ! -e "$dir/.unpacked" ]; then
            rm -rf "$dir"
            unzip -q -o "$aar" -d "$dir"
            for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
                [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
            done
            if [ -d "$dir/res" ]; then
                # aapt v1 knows neither android:lStar (API 31; framework-res is older) nor the <id name=""/> shorthand
                find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i \
                    -e '/<attr name="android:lStar"\/>/d' \
                    -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
            fi
            touch "$dir/.unpacked"
        fi
        [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
        if [ -s "$dir/R.txt" ]; then
            package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
            if [ "$kind" = main ]; then main_packages+=("$package"); else test_packages+=("$package"); fi
        fi
    done
done

rm -rf "$gen"
mkdir -p "$gen"
extra=$(IFS=:; echo "${main_packages[*]}:${test_packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    "${res_args[@]}" \
    -I "$framework" \
    --extra-packages "$extra" \
    -J "$gen" \
    -F "$target/resources.ap_"

# The library R classes
r_files() { for p in "$@"; do echo "$gen/${p//.//}/R.java"; done; }
javac -nowarn -d "$target/classes" $(r_files "${main_packages[@]}")
[ ${#test_packages[@]} -eq 0 ] || javac -nowarn -d "$target/test-classes" $(r_files "${test_packages[@]}")

# Compare aapt's app R with R.java: "class.name decimal-id" for every int field
ids() {
    local cls="" line
    while IFS= read -r line; do
        if [[ $line =~ class\ ([a-z_]+)\ *\{ ]]; then
            cls=${BASH_REMATCH[1]}
        elif [[ $line =~ int\ ([A-Za-z0-9_]+)\ *=\ *(0x[0-9a-fA-F]+|[0-9]+)\; ]]; then
            echo "$cls.${BASH_REMATCH[1]} $((BASH_REMATCH[2]))"
        fi
    done < "$1"
}
generated=$gen/eu/dorretix/imgroupkiosklauncher/R.java
differing=$(join <(ids "$app_r" | sort) <(ids "$generated" | sort) | awk '$2 != $3')
rm "$generated"
if [ -n "$differing" ]; then
    echo "Resource ids differ from $app_r (name, R.java, aapt); pin them in src/main/res/values/public.xml:" >&2
    echo "$differing" >&2
    exit 1
fi
