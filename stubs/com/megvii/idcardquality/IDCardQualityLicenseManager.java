package com.megvii.idcardquality;

import android.content.Context;

/**
 * Stand-in for the ID-card SDK's licence holder. Its licence can only come from the licence
 * server, whose stand-in always refuses (com.megvii.licensemanager.Manager).
 */
public class IDCardQualityLicenseManager {

    public IDCardQualityLicenseManager(Context context) {
    }

    /**
     * The time left on the cached licence; 0, since no licence is ever cached.
     */
    public long checkCachedLicense() {
        return 0;
    }
}
