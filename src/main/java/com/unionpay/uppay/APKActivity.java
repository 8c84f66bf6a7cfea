/*
 * Runs one payment. onCreate reads the transaction number from the "tn" extra and opens the
 * payment control with it. The control's answer goes to the static UnionpayModule.instance, and
 * then this activity finishes.
 */
package com.unionpay.uppay;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.unionpay.UPPayAssistEx;

/**
 * 专注处理银联支付
 */
public class APKActivity extends AppCompatActivity {

    /**
     * "00": 银联正式环境
     */
    private static final String MODE = "00";

    /**
     * 以 tn 启动银联支付控件
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String tn = getIntent().getStringExtra("tn");
        // The two nulls and the activity itself go straight to the control; the control reports
        // back through onActivityResult below.
        UPPayAssistEx.startPay(this, null, null, tn, MODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // UnionpayModule.instance must already be set when this runs. UnionpayTest shows that a
        // result with null data still reaches the promise, which resolves {msg=false}.
        UnionpayModule.instance.onActivityResult(resultCode, data);
        // UnionpayTest checks isFinishing after the answer, so this activity never outlives one
        // payment.
        finish();
    }
}
