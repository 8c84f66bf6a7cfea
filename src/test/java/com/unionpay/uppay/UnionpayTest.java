/*
 * Tests the payment module through ReactHost. setUp asks the module to pay with a transaction
 * number, and the module starts APKActivity. That activity opens the payment screen for a result,
 * which a test either runs or answers directly before reading the promise.
 */
package com.unionpay.uppay;

import static android.app.Activity.RESULT_CANCELED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.unionpay.UPPayAssistEx;

import cn.com.norsaren.reactnative.ReactHost;
import cn.com.norsaren.reactnative.ReactHost.JsPromise;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReactHost.ShadowArguments.class)
public class UnionpayTest {

    private ReactHost host;
    private final JsPromise promise = new JsPromise();

    @Before
    public void setUp() {
        host = new ReactHost();
        // With no target type to infer from, the type argument names UnionpayModule for the
        // returned module.
        host.<UnionpayModule>module("Unionpay").unionpay("201612160001", promise);
    }

    @Test
    public void payAnswersThePlugInsResult() {
        APKActivity apk = host.start(APKActivity.class);
        assertEquals("201612160001", shadowOf(apk).peekNextStartedActivityForResult().intent.getStringExtra("tn"));
        // The payment screen's default answer gives msg=cancel.
        ReactHost.answer(apk, UPPayAssistEx.PayActivity.class);
        assertEquals("resolve {msg=cancel}", promise.toString());
        assertTrue(apk.isFinishing());

        // setPaid is static, so the finally block resets it and later tests see the default answer
        // again.
        UPPayAssistEx.setPaid(true);
        try {
            // The same promise is reused; resolve overwrites its value, so the next check sees
            // only this payment's answer.
            host.<UnionpayModule>module("Unionpay").unionpay("201612160002", promise);
            ReactHost.answer(host.start(APKActivity.class), UPPayAssistEx.PayActivity.class);
        } finally {
            UPPayAssistEx.setPaid(false);
        }
        assertEquals("resolve {msg=success}", promise.toString());
    }

    @Test
    public void resultWithoutDataAnswersFalse() {
        APKActivity apk = host.start(APKActivity.class);
        // A cancelled result with null data resolves msg=false.
        shadowOf(apk).receiveResult(shadowOf(apk).getNextStartedActivityForResult().intent, RESULT_CANCELED, null);
        assertEquals("resolve {msg=false}", promise.toString());
    }
}
