#!/usr/bin/env bash
# Maven puts no AAR on a class path: this unpacks each AAR that the build copied to target/aar,
# puts its classes into target/classes, and makes R with Debian's aapt from src/main/res and the
# AppCompat resources that MegIDCardActivity's theme needs.
set -euo pipefail
t=target
mkdir -p $t/classes $t/generated-sources/r
for aar in $t/aar/*.aar; do
    dir=${aar%.aar}
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -qo "$dir/classes.jar" -d $t/classes
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res \
    -S $t/aar/com.android.support.appcompat-v7-28.0.0/res -S $t/aar/com.android.support.support-compat-28.0.0/res \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages android.support.v7.appcompat \
    -J $t/generated-sources/r -F $t/resources.ap_
