/*
 * Drives every module once, printing each answer. It lists the registered modules, initialises the
 * ID-card module and scans both sides, and switches push off and on. It then sets tags, silent
 * time and an alias, reads the client id, delivers one push broadcast, and makes one payment. Each
 * promise call gets a fresh JsPromise, so each printed line holds only that call's answer. Screens
 * that modules open are run through ReactHost.start and ReactHost.answer, so their results arrive
 * before the next print.
 */
package cn.com.norsaren.reactnative;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.WritableArray;
import com.megvii.idcardlib.IDCardScanActivity;

import cn.com.norsaren.megvii.MegIDCardActivity;
import cn.com.norsaren.megvii.MegIDCardModule;
import cn.com.norsaren.reactnative.ReactHost.JsPromise;
import cn.com.norsaren.reactnative.getui.GetuiModule;
import com.unionpay.UPPayAssistEx;
import com.unionpay.uppay.APKActivity;
import com.unionpay.uppay.UnionpayModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * The React Native app's part, on Android under Robolectric: it loads the package and calls each
 * module as JavaScript would, printing each promise's answer and each event sent to JavaScript.
 * Run: mvn test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReactHost.ShadowArguments.class)
public class Example {

    @Test
    public void run() {
        ReactHost host = new ReactHost();
        // Names print in the package's order: ID card, push, payment.
        for (NativeModule module : host.modules) {
            System.out.println("module " + module.getName());
        }

        MegIDCardModule idCard = host.module("MegIDCard");
        JsPromise p = new JsPromise();
        // Init prints whatever the licence check gives, a resolve or a reject with its code.
        idCard.init(p);
        System.out.println("MegIDCard.init: " + p);
        p = new JsPromise();
        idCard.scanningFont(p);
        MegIDCardActivity scan = host.start(MegIDCardActivity.class);
        Intent camera = new Intent().putExtra("idcardImg", ReactHost.png(Color.BLUE)).putExtra("portraitImg", ReactHost.png(Color.RED));
        // A blue card and a red portrait are fed straight into the relay in place of the camera's
        // answer.
        shadowOf(scan).receiveResult(shadowOf(scan).getNextStartedActivityForResult().intent, Activity.RESULT_OK, camera);
        System.out.println("MegIDCard.scanningFont: " + p);
        p = new JsPromise();
        idCard.scanningBack(p);
        // The scan screen ends cancelled at once, so the back scan prints the failure map.
        ReactHost.answer(host.start(MegIDCardActivity.class), IDCardScanActivity.class);
        System.out.println("MegIDCard.scanningBack (no camera here): " + p);

        GetuiModule getui = host.module("Getui");
        // Init comes first because the later push calls answer only while the service is started;
        // after turnOffPush, isPushTurnedOn prints false.
        getui.init();
        getui.turnOffPush();
        // Assigning inside the argument creates the fresh promise and passes it in one step, so p
        // still holds it for the print.
        getui.isPushTurnedOn(p = new JsPromise());
        System.out.println("Getui.turnOffPush, isPushTurnedOn: " + p);
        getui.turnOnPush();
        getui.isPushTurnedOn(p = new JsPromise());
        System.out.println("Getui.turnOnPush, isPushTurnedOn: " + p);
        WritableArray tags = Arguments.createArray();
        tags.pushString("a");
        tags.pushString("b");
        getui.setTag(tags, p = new JsPromise());
        System.out.println("Getui.setTag([a, b]): " + p);
        // Start hour 22 and duration 8 both lie in 0..23, the range PushManager accepts, so this
        // prints result=true.
        getui.setSilentTime(22, 8, p = new JsPromise());
        System.out.println("Getui.setSilentTime(22, 8): " + p);
        getui.bindAlias("alice", p = new JsPromise());
        System.out.println("Getui.bindAlias(alice): " + p);
        // The second argument is isSelf. The alias was bound just above, so the unbind succeeds.
        getui.unBindAlias("alice", true, p = new JsPromise());
        System.out.println("Getui.unBindAlias(alice): " + p);
        getui.getClientid(p = new JsPromise());
        System.out.println("Getui.getClientid: " + p);
        // setPackage keeps the broadcast to this app's own receivers. The payload is sent as raw
        // bytes of JSON text.
        host.activity.sendBroadcast(new Intent("com.igexin.sdk.action.PUSH").setPackage(host.activity.getPackageName())
                .putExtra("action", 10001).putExtra("taskid", "task1").putExtra("messageid", "msg1")
                .putExtra("payload", "{\"t\":\"Hello\",\"n\":5,\"list\":[1,2.5]}".getBytes()));
        // The receiver runs from the main looper's queue, so idling it records the event before
        // the list is printed.
        ShadowLooper.idleMainLooper();
        System.out.println("events to JavaScript: " + host.events);

        UnionpayModule unionpay = host.module("Unionpay");
        unionpay.unionpay("201612160001", p = new JsPromise());
        // The payment screen opened by APKActivity answers with its default result, which resolves
        // the promise before the print.
        ReactHost.answer(host.start(APKActivity.class), UPPayAssistEx.PayActivity.class);
        System.out.println("Unionpay.unionpay(201612160001): " + p);
    }
}
