#!/bin/bash
# Runs in Maven's generate-sources: unpacks the AndroidX AARs (their classes into target/classes),
# has Debian's aapt generate R.java for the app, its modules and each AAR's package, packages the
# resources into target/resources.ap_ and tells Robolectric where to find them.
set -e
cd "$(dirname "$0")/../.."
target=target
rm -rf $target/aar-x $target/generated-sources/r
mkdir -p $target/aar-x $target/classes $target/generated-sources/r $target/test-classes/com/android/tools
libraries=""
packages="net.obletra.calendar:net.obletra.imagemanipulation"
for aar in $target/aar/*.aar; do
    dir=$target/aar-x/$(basename $aar .aar)
    unzip -qo $aar -d $dir
    [ -f $dir/classes.jar ] && unzip -qo $dir/classes.jar -d $target/classes
    if [ -d $dir/res ]; then
        # Debian's aapt reads ids only as <item type="id" .../>
        find $dir/res -path '*/values*' -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
        libraries="$libraries -S $dir/res"
        packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $dir/AndroidManifest.xml | head -1)"
    fi
done
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res $libraries -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages $packages \
    -J $target/generated-sources/r -F $target/resources.ap_
cat > $target/test-classes/com/android/tools/test_config.properties <<PROPERTIES
android_resource_apk=$PWD/$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=net.obletra.app
PROPERTIES
