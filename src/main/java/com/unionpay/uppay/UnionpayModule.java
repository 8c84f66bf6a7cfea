/*
 * Bridges JavaScript to a payment screen: unionpay stores the caller's promise and starts
 * APKActivity with the transaction number under the key "tn". onActivityResult later turns the
 * returned intent into a map with a "msg" entry and resolves that stored promise once.
 */
package com.unionpay.uppay;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

public class UnionpayModule extends ReactContextBaseJavaModule {
    /**
     * Reassigned by every constructor call, so it points at the most recently built module.
     */
    static UnionpayModule instance;
    /**
     * Pending promise shared between unionpay and onActivityResult; null when no payment is
     * awaiting a result.
     */
    Promise promise;
     static String folder;
    public UnionpayModule(ReactApplicationContext reactContext) {
        super(reactContext);
        instance = this;
    }

    @Override
    public String getName() {
        return "Unionpay";
    }

    protected void onActivityResult(int resultCode, Intent data) {
        WritableMap params = Arguments.createMap();
        // A missing intent yields the text "false"; otherwise the "pay_result" extra is passed
        // through unchanged.
        String resp = data==null?"false":data.getExtras().getString("pay_result");
        params.putString("msg",resp);
        if(promise != null){
            promise.resolve(params);
            // Clearing it makes any later result with no new request a no-op.
            promise = null;
        }

    }

    private boolean verify(String msg, String sign64) {

        return true;
    }


    /**
     * 启动支付界面，支付结果通过 promise 返回
     * @param tn  交易流水号
     * @param promise  支付结果回调
     */
    @ReactMethod
    public void unionpay(String tn,Promise promise){
        // A second call before a result arrives replaces the earlier promise, which is then never
        // resolved.
        this.promise = promise;

        Bundle mBundle = new Bundle();
        mBundle.putString("tn", tn);
        Intent intent = new Intent();
        intent.setClass(getCurrentActivity(), APKActivity.class);
        intent.putExtras(mBundle);
        getCurrentActivity().startActivity(intent);
    }

}
