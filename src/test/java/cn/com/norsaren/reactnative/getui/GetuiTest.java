/*
 * Tests the push module through ReactHost. It covers permission requests and answers, the push
 * switch, tags, silent time, aliases, client id, feedback and version, push broadcasts reaching
 * JavaScript or a notification, and JSON-to-map conversion. setUp starts the module and turns push
 * on, so every test begins with the service started. `call` gives each module call a fresh promise
 * and returns its printed answer. push() sends a broadcast to the app's own package and idles the
 * main looper so the receiver has run before the assertions.
 */
package cn.com.norsaren.reactnative.getui;

import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableArray;

import cn.com.norsaren.reactnative.ReactHost;
import cn.com.norsaren.reactnative.ReactHost.JsPromise;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReactHost.ShadowArguments.class)
public class GetuiTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ReactHost host;
    private GetuiModule getui;
    /**
     * Kept as a field so a test can read the raw value of the last call, as the version check
     * does.
     */
    private JsPromise promise;

    @Before
    public void setUp() {
        host = new ReactHost();
        getui = host.module("Getui");
        getui.init();
        getui.turnOnPush();
    }

    /**
     * Returns the JsPromise text of one call, e.g. "resolve true" or "reject 500 message".
     */
    private String call(java.util.function.Consumer<JsPromise> method) {
        promise = new JsPromise();
        method.accept(promise);
        return promise.toString();
    }

    @Test
    public void initAsksForMissingPermissionsAndStartsPush() {
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // Emptying the requested permissions makes both count as missing, so init must ask for
        // them.
        info.requestedPermissions = new String[0];
        info.requestedPermissionsFlags = new int[0];
        // Stopping first makes the second init run again against the missing permissions.
        getui.stop();
        getui.init();
        PermissionsRequest request = shadowOf(host.activity).getLastRequestedPermission();
        // The request uses code 999 and asks for storage before phone state.
        assertEquals(999, request.requestCode);
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE, READ_PHONE_STATE}, request.requestedPermissions);
        // Push is still on, so init starts push even while the request is unanswered.
        assertEquals("resolve true", call(getui::isPushTurnedOn));
    }

    @Test
    public void permissionAnswerStartsPushOnlyWhenBothAreGranted() {
        String[] permissions = {WRITE_EXTERNAL_STORAGE, READ_PHONE_STATE};
        getui.stop();
        // The handler is static and takes the application context. One denial leaves the service
        // stopped, so isPushTurnedOn answers false.
        GetuiModule.onRequestPermissionsResult(app, 999, permissions, new int[]{PERMISSION_GRANTED, PERMISSION_DENIED});
        assertEquals("resolve false", call(getui::isPushTurnedOn));
        GetuiModule.onRequestPermissionsResult(app, 999, permissions, new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED});
        assertEquals("resolve true", call(getui::isPushTurnedOn));
    }

    @Test
    public void switchingPushShowsInIsPushTurnedOn() {
        getui.turnOffPush();
        assertEquals("resolve false", call(getui::isPushTurnedOn));
        getui.turnOnPush();
        assertEquals("resolve true", call(getui::isPushTurnedOn));
        // Stopping the service makes isPushTurnedOn false although push is switched on, because
        // PushManager needs both started and on.
        getui.stop();
        assertEquals("resolve false", call(getui::isPushTurnedOn));
    }

    @Test
    public void setTagAnswersSuccessThenTooFast() {
        // The two calls run back to back, well inside PushManager's 1000 ms window, so the second
        // gets 20002. The first call's success stamps the time.
        assertEquals("resolve {state=0, msg=设置标签成功}", call(p -> getui.setTag(tags("a", "b"), p)));
        assertEquals("resolve {state=20002, msg=设置标签失败, 频率过快, 两次间隔应大于1s}",
                call(p -> getui.setTag(tags("c"), p)));
    }

    @Test
    public void setTagMapsTheSdksErrorCodes() {
        // PushManager returns these errors before its time check, so they never stamp the time and
        // can follow each other without a pause.
        assertEquals("resolve {state=20006, msg=设置标签失败, tag 为空}", call(p -> getui.setTag(tags(), p)));
        assertEquals("resolve {state=20003, msg=设置标签失败, 标签重复}", call(p -> getui.setTag(tags("a", "a"), p)));
        // 201 copies of "t" trip the count check, which comes before the duplicate check, so the
        // answer is 20001 and not 20003.
        assertEquals("resolve {state=20001, msg=设置标签失败, tag数量过大, 最大不能超过200个}",
                call(p -> getui.setTag(tags(Collections.nCopies(201, "t").toArray(new String[0])), p)));
        getui.stop();
        // With the service stopped, 20004 wins over every other check because it is tested first.
        assertEquals("resolve {state=20004, msg=设置标签失败, 服务未初始化成功}", call(p -> getui.setTag(tags("a"), p)));
    }

    @Test
    public void silentTimeAnswersWhetherItWasSet() {
        assertEquals("resolve {result=true}", call(p -> getui.setSilentTime(22, 8, p)));
        // 25 lies outside the hours 0..23, so the answer is result=false.
        assertEquals("resolve {result=false}", call(p -> getui.setSilentTime(25, 1, p)));
    }

    @Test
    public void aliasUnbindsOnlyWhenBound() {
        assertEquals("resolve 绑定成功", call(p -> getui.bindAlias("alice", p)));
        assertEquals("resolve 解绑定成功", call(p -> getui.unBindAlias("alice", true, p)));
        // The first unbind removed the alias, so a second unbind finds nothing and answers the
        // failure text.
        assertEquals("resolve 解绑定失败", call(p -> getui.unBindAlias("alice", true, p)));
    }

    @Test
    public void clientIdIsKeptAcrossRestarts() {
        String first = call(getui::getClientid);
        // The id is a UUID with its dashes removed: 32 lowercase hex digits.
        assertTrue(first.matches("resolve [0-9a-f]{32}"));
        getui.stop();
        getui.init();
        // The id is made only at the first start, so stop and init keep the same one.
        assertEquals(first, call(getui::getClientid));
    }

    @Test
    public void feedbackAndVersionForJavaCallers() {
        assertEquals("resolve 上行成功", call(p -> getui.sendFeedbackMessage("task", "msg", 90001, p)));
        // Action ids are accepted only in 90001..90999, so 1 is rejected with code 500.
        assertEquals("reject 500 上行失败", call(p -> getui.sendFeedbackMessage("task", "msg", 1, p)));
        getui.getVersion(promise = new JsPromise());
        assertNotNull(promise.value);
    }

    @Test
    public void messageInFrontReachesJavaScript() {
        // Robolectric's default processes leave the app in front, so the message goes to
        // JavaScript as an event. JSON null stays null, and nested objects and arrays keep their
        // shape.
        push(10001, "{\"t\":\"Hi\",\"n\":5,\"u\":null,\"o\":{\"a\":[2.5,\"x\",null]}}");
        assertEquals(Collections.singletonList("onGetuiReceive {t=Hi, n=5, u=null, o={a=[2.5, x, null]}}"), host.events);
    }

    @Test
    public void messageInBackgroundShowsNotificationWhenAsked() {
        RunningAppProcessInfo process = new RunningAppProcessInfo(app.getPackageName(), 1, new String[]{app.getPackageName()});
        process.importance = RunningAppProcessInfo.IMPORTANCE_CACHED;
        // Marking the app's only process as cached puts the app in the background for the module.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        push(10001, "{\"t\":\"Hi\",\"m\":\"there\",\"s\":0}");
        // A message gets no notification with s=0, or with s=1 but no "t" title.
        push(10001, "{\"m\":\"there\",\"s\":1}");
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
        push(10001, "{\"t\":\"Hi\",\"m\":\"there\",\"s\":1}");
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Hi", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("there", notification.extras.getString(Notification.EXTRA_TEXT));
        // The notification's small icon is the app's own launcher drawable.
        assertEquals(R.drawable.ic_launcher, notification.getSmallIcon().getResId());
        // Background messages go to the notification only, not to JavaScript.
        assertTrue(host.events.isEmpty());
    }

    @Test
    public void toWritableMapKeepsIntsAndNesting() throws Exception {
        JSONObject json = new JSONObject("{\"i\":5,\"l\":10000000000,\"d\":2.5,\"b\":true,\"s\":\"x\","
                + "\"o\":{\"a\":[1,2.5,false,\"y\",{\"k\":3},[4]]}}");
        // 10000000000 does not fit an int, so it becomes the double 1.0E10. Smaller whole numbers
        // stay ints, and nested arrays and maps keep their order.
        assertEquals("{i=5, l=1.0E10, d=2.5, b=true, s=x, o={a=[1, 2.5, false, y, {k=3}, [4]]}}",
                GetuiModule.toWritableMap(json).toString());
    }

    private void push(int action, String payload) {
        // setPackage keeps the broadcast to the app's own receivers. The payload is sent as bytes,
        // the form the receiver reads.
        app.sendBroadcast(new Intent("com.igexin.sdk.action.PUSH").setPackage(app.getPackageName())
                .putExtra("action", action).putExtra("payload", payload.getBytes())
                .putExtra("taskid", "task").putExtra("messageid", "msg"));
        ShadowLooper.idleMainLooper();
    }

    private static WritableArray tags(String... names) {
        // Built through Arguments, so the array is the proxied list and prints like the bridge's.
        WritableArray array = Arguments.createArray();
        for (String name : names) {
            array.pushString(name);
        }
        return array;
    }
}
