package com.unionpay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for the UnionPay payment plug-in, a payment service that can't be had here. startPay
 * opens its screen for a result; the screen answers the extra pay_result at once, "cancel": nothing
 * is paid. Only a test's own call to setPaid makes it answer "success".
 */
public class UPPayAssistEx {

    private static boolean paid;

    public static void setPaid(boolean paid) {
        UPPayAssistEx.paid = paid;
    }

    public static void startPay(Activity activity, String spId, String sysProvider, String tn, String mode) {
        Intent intent = new Intent(activity, PayActivity.class);
        intent.putExtra("tn", tn);
        activity.startActivityForResult(intent, 10);
    }

    public static class PayActivity extends Activity {

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setResult(RESULT_OK, new Intent().putExtra("pay_result", paid ? "success" : "cancel"));
            finish();
        }
    }
}
