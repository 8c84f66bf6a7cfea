package com.megvii.idcardlib;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for the ID-card SDK's scan screen, which reads the card with the camera. There is no
 * camera here: it ends at once with RESULT_CANCELED and no data.
 */
public class IDCardScanActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
