/*
 * Bridges the PushManager singleton into React Native as a native module named "Getui". Methods
 * marked @ReactMethod are called from JavaScript. Most of them forward to PushManager with the
 * current activity and hand back the result through a Promise. Payloads travel the other way: the
 * receiver calls the static onReceive, which converts a JSONObject into a WritableMap with the
 * recursive toWritableMap/toWritableArray pair and emits it as an "onGetuiReceive" device event.
 * The static instance field links the two directions; it is set in initialize and cleared in
 * onCatalystInstanceDestroy, so events arriving outside that window are only logged.
 */
package cn.com.norsaren.reactnative.getui;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.igexin.sdk.PushManager;
import com.igexin.sdk.Tag;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetuiModule extends ReactContextBaseJavaModule {

    /**
     * Request code passed to requestPermissions in initGetui; onRequestPermissionsResult acts only
     * on results that carry this same code.
     */
    private final static int REQUEST_PERMISSION = 999;

    /**
     * Set by initialize and cleared by onCatalystInstanceDestroy. The static entry points read it
     * to reach the live React context, so it is null before the bridge starts and after it is torn
     * down.
     */
    public static GetuiModule instance;

    /**
     * The payload is converted before instance is checked, so the conversion runs even when the
     * event is then dropped. With a live module the map goes to JavaScript listeners of
     * "onGetuiReceive"; otherwise a warning is logged and nothing is kept for later. A
     * RuntimeException from an unsupported value type propagates out to the caller.
     */
    public static void onReceive(JSONObject json) {
        WritableMap params = toWritableMap(json);
        if (GetuiModule.instance != null) {
            GetuiModule.instance.getReactApplicationContext()
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("onGetuiReceive", params);
        } else {
            Log.w("Norsaren", "应用还未启动");
        }
    }

    /**
     * Copies each key of a JSONObject into a WritableMap, recursing into nested objects and
     * arrays. The branch is chosen by exact class. For {"a":1,"b":1.5,"c":null}: a is an Integer
     * and goes to putInt, b is a Double and falls to the Number branch as putDouble 1.5, and c is
     * JSONObject.NULL and becomes putNull. A Long such as 3000000000 also reaches the Number
     * branch and is stored as the double 3.0E9.
     */
    public static WritableMap toWritableMap(JSONObject map) {
        WritableMap writableMap = Arguments.createMap();
        for (Iterator<String> keyIterator = map.keys(); keyIterator.hasNext(); ) {
            String key = keyIterator.next();

            // A JSONException skips only this key. JSONObject.NULL becomes a null value. Any other
            // type reaches the else branch, and its RuntimeException ends the whole conversion.
            try {
                Object object = map.get(key);
                // JSONObject.NULL is a real object, so calling getClass on it works; the sentinel
                // itself is matched by identity on the next line.
                Class<? extends Object> objectClass = object.getClass();
                if (object == JSONObject.NULL) {
                    writableMap.putNull(key);
                } else if (objectClass == String.class) {
                    writableMap.putString(key, object.toString());
                } else if (objectClass == Boolean.class) {
                    writableMap.putBoolean(key, (Boolean) object);
                } else if (objectClass == Integer.class) {
                    writableMap.putInt(key, (Integer) object);
                } else if (object instanceof Number) {
                    writableMap.putDouble(key, ((Number) object).doubleValue());
                } else if (objectClass == JSONObject.class) {
                    writableMap.putMap(key, toWritableMap((JSONObject) object));
                } else if (objectClass == JSONArray.class) {
                    writableMap.putArray(key, toWritableArray((JSONArray) object));
                } else {
                    throw new RuntimeException("Cannot convert argument of type " + objectClass);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return writableMap;
    }

    /**
     * Does for arrays what toWritableMap does for objects, pushing elements in index order under
     * the same type rules, so [1, "x", null] becomes pushInt 1, pushString "x", pushNull. A
     * JSONException drops only that element, and later elements then sit one index lower in the
     * result.
     */
    public static WritableArray toWritableArray(JSONArray array) {
        WritableArray writableArray = Arguments.createArray();
        for (int i = 0, size = array.length(); i < size; i++) {
            try {
                Object object = array.get(i);
                Class<? extends Object> objectClass = object.getClass();
                if (object == JSONObject.NULL) {
                    writableArray.pushNull();
                } else if (objectClass == String.class) {
                    writableArray.pushString(object.toString());
                } else if (objectClass == Boolean.class) {
                    writableArray.pushBoolean((Boolean) object);
                } else if (objectClass == Integer.class) {
                    writableArray.pushInt((Integer) object);
                } else if (object instanceof Number) {
                    writableArray.pushDouble(((Number) object).doubleValue());
                } else if (objectClass == JSONObject.class) {
                    writableArray.pushMap(toWritableMap((JSONObject) object));
                } else if (objectClass == JSONArray.class) {
                    writableArray.pushArray(toWritableArray((JSONArray) object));
                } else {
                    throw new RuntimeException("Cannot convert argument of type " + objectClass);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return writableArray;
    }

    /**
     * Static hook for the result of the permission request made in initGetui; only request code
     * 999 is handled. The SDK is initialized with the given application only when exactly two
     * results arrive and both are granted, which matches the two permissions requested in
     * initGetui. Any other outcome just logs an error.
     */
    @SuppressWarnings("UnusedParameters")
    public static void onRequestPermissionsResult(Application application,
                                                  int requestCode,
                                                  String[] permissions,
                                                  int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION: {
                Log.d("Norsaren", "onRequestPermissionsResult <========");
                if (grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    PushManager.getInstance().initialize(application, null);
                } else {
                    Log.e("GetuiSdkDemo", "we highly recommend that you need to grant the special permissions before initializing the SDK, otherwise some "
                            + "functions will not work");
                }
                break;
            }
            default:
                break;
        }
    }

    public GetuiModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public void initialize() {
        super.initialize();

        // Publishing this here lets the static onReceive reach the React context once the bridge
        // has initialized the module.
        GetuiModule.instance = this;
    }

    @Override
    public void onCatalystInstanceDestroy() {
        super.onCatalystInstanceDestroy();

        // Clearing the reference keeps onReceive from emitting into a destroyed context; later
        // payloads are logged and dropped.
        GetuiModule.instance = null;
    }

    @Override
    public String getName() {
        // JavaScript finds this module's methods under this name.
        return "Getui";
    }

    @SuppressWarnings("unused")
    @ReactMethod
    public void init() {
        initGetui(getReactApplicationContext());
    }

    /**
     * Checks both permissions against the package name and asks the current activity for them if
     * needed. It then initializes PushManager without waiting for the answer, which arrives later
     * through onRequestPermissionsResult.
     */
    private void initGetui(ReactApplicationContext reactContext) {
        boolean sdCardWritePermission =
                reactContext.getPackageManager().checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, reactContext.getPackageName()) == PackageManager.PERMISSION_GRANTED;

        boolean phoneStatePermission =
                reactContext.getPackageManager().checkPermission(Manifest.permission.READ_PHONE_STATE, reactContext.getPackageName()) == PackageManager.PERMISSION_GRANTED;

        // Because && binds tighter than ||, the request is made on Android M or later when storage
        // permission is missing, or on any version when phone-state permission is missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !sdCardWritePermission || !phoneStatePermission) {
            ActivityCompat.requestPermissions(getCurrentActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE}, REQUEST_PERMISSION);
        }

        // Runs whether or not a request was just made, so initialization happens before the user
        // answers any prompt.
        PushManager.getInstance().initialize(reactContext.getApplicationContext(), null);
    }

    @SuppressWarnings("unused")
    @ReactMethod
    public void stop() {
        PushManager.getInstance().stopService(getCurrentActivity());
    }

    @SuppressWarnings("unused")
    @ReactMethod
    public void turnOnPush() {
        PushManager.getInstance().turnOnPush(getCurrentActivity());
    }

    @SuppressWarnings("unused")
    @ReactMethod
    public void turnOffPush() {
        PushManager.getInstance().turnOffPush(getCurrentActivity());
    }

    /**
     * Builds one Tag per string in tags, keeping their order, so ["a","b"] gives two Tags named a
     * and b. They are passed to the SDK together with the current time in milliseconds as a
     * decimal string.
     */
    @ReactMethod
    public void setTag(ReadableArray tags, Promise promise) {
        int size = tags.size();
        Tag[] tagParam = new Tag[size];
        for (int i = 0; i < size; i++) {
            Tag t = new Tag();
            t.setName(tags.getString(i));
            tagParam[i] = t;
        }

        int code = PushManager.getInstance().setTag(getCurrentActivity(), tagParam, "" + System.currentTimeMillis());
        String msg = "";
        // Maps the returned code to a fixed message. A code not listed here, such as 20007, leaves
        // msg empty while state still carries the number.
        switch (code) {
            case 0:
                msg = "设置标签成功";
                break;
            case 20001:
                msg = "设置标签失败, tag数量过大, 最大不能超过200个";
                break;
            case 20002:
                msg = "设置标签失败, 频率过快, 两次间隔应大于1s";
                break;
            case 20003:
                msg = "设置标签失败, 标签重复";
                break;
            case 20004:
                msg = "设置标签失败, 服务未初始化成功";
                break;
            case 20005:
                msg = "设置标签失败, 未知异常";
                break;
            case 20006:
                msg = "设置标签失败, tag 为空";
                break;
            case 20008:
                msg = "还未登陆成功";
                break;
            case 20009:
                msg = "该应用已经在黑名单中,请联系售后支持!";
                break;
            case 20010:
                msg = "已存 tag 超过限制";
                break;
        }

        // Both fields are strings, so JavaScript receives state "0" rather than the number 0. The
        // promise always resolves, even for failure codes.
        WritableMap ret = Arguments.createMap();
        ret.putString("state", String.valueOf(code));
        ret.putString("msg", msg);

        promise.resolve(ret);
    }

    @SuppressWarnings("unused")
    @ReactMethod
    public void setSilentTime(int beginHour, int duration, Promise promise) {
        // The boolean result reaches JavaScript as the string "true" or "false" under the key
        // result.
        boolean suc = PushManager.getInstance().setSilentTime(getCurrentActivity(), beginHour, duration);
        WritableMap ret = Arguments.createMap();
        ret.putString("result", suc + "");

        promise.resolve(ret);
    }

    @SuppressWarnings("unused")
    public void sendFeedbackMessage(String taskid, String messageid, int actionid, Promise promise) {
        // Unlike the other promise methods, this one rejects with code "500" when the SDK returns
        // false, instead of resolving with a failure text.
        boolean result = PushManager.getInstance()
                .sendFeedbackMessage(getCurrentActivity(), taskid, messageid, actionid);
        if (result) {
            promise.resolve("上行成功");
        } else {
            promise.reject("500", "上行失败");
        }
    }

    @SuppressWarnings("unused")
    @ReactMethod
    public void bindAlias(String alias, Promise promise) {
        // Success and failure both resolve, each with its own fixed string; a failed bind never
        // rejects the promise.
        boolean result = PushManager.getInstance()
                .bindAlias(getCurrentActivity(), alias);

        promise.resolve(result ? "绑定成功" : "绑定失败");
    }

    @SuppressWarnings("unused")
    @ReactMethod
    public void unBindAlias(String alias, boolean isSelf, Promise promise) {
        // isSelf is passed straight to the SDK; as with bindAlias, both outcomes resolve with a
        // fixed string.
        boolean result = PushManager
                .getInstance().unBindAlias(getCurrentActivity(), alias, isSelf);
        promise.resolve(result ? "解绑定成功" : "解绑定失败");
    }

    @SuppressWarnings("unused")
    @ReactMethod
    public void getClientid(Promise promise) {
        String clientid = PushManager.getInstance().getClientid(getCurrentActivity());
        promise.resolve(clientid);
    }

    @SuppressWarnings("unused")
    @ReactMethod
    public void isPushTurnedOn(Promise promise) {
        // Resolves with the SDK's boolean itself rather than a string, unlike setSilentTime.
        promise.resolve(PushManager.getInstance().isPushTurnedOn(getCurrentActivity()));
    }

    @SuppressWarnings("unused")
    public void getVersion(Promise promise) {
        promise.resolve(PushManager.getInstance().getVersion(getCurrentActivity()));
    }

}
