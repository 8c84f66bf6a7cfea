package com.megvii.licensemanager;

import android.content.Context;

import com.megvii.idcardquality.IDCardQualityLicenseManager;

/**
 * Stand-in for the ID-card SDK's licence manager, which asks the SDK maker's licence server for a
 * licence. No licence server can be had here: this one always refuses, so no licence is cached.
 */
public class Manager {

    public Manager(Context context) {
    }

    public void registerLicenseManager(IDCardQualityLicenseManager licenseManager) {
    }

    /**
     * The licence server refuses every request: nothing is handed to the registered managers.
     */
    public void takeLicenseFromNetwork(String uuid) {
    }
}
