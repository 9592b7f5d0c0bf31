#!/usr/bin/env bash
# Run by Maven (generate-resources): unpacks the AARs onto the class paths, packages the resources
# with Debian's aapt for Robolectric, makes the libraries' R classes and builds the JNI bridge.
# Arguments: the app's AARs, the test-only AARs (both ':'-separated), the JDK's home.
set -euo pipefail
t=target
mkdir -p $t/aar $t/gen $t/classes $t/test-classes $t/native
res=() packages=()
unpack() {
    local dir=$t/aar/$(basename "$1" .aar)
    rm -rf "$dir" && unzip -qo "$1" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$2" -x 'META-INF/*'; fi
    if [ -d "$dir/res" ]; then
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)"); fi
}
IFS=: read -ra app_aars <<< "$1"
IFS=: read -ra test_aars <<< "$2"
for aar in "${app_aars[@]}"; do unpack "$aar" $t/classes; done
for aar in "${test_aars[@]}"; do unpack "$aar" $t/test-classes; done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -F $t/trigame3.apk \
    -J $t/gen --extra-packages "$(IFS=:; echo "${packages[*]}")"
# The app's own R is src/main/java/com/valvovel/trigame3/R.java.
rm -f $t/gen/com/valvovel/trigame3/R.java
javac -nowarn -d $t/classes $(find $t/gen -name R.java)
g++ -shared -fPIC -I"$3/include" -I"$3/include/linux" -I/usr/include/node \
    src/main/cpp/trigame-node.cpp -lnode -o $t/native/libtrigame-node.so
