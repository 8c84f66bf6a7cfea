/*
 * Exposes ID-card licensing and scanning to React Native under the name MegIDCard. init registers
 * a license manager, then resolves or rejects its promise from the cached license check. The scan
 * methods store their promise in one shared field and launch MegIDCardActivity. That activity
 * later calls onActivityResultForFront or onActivityResultForBack through the static instance, and
 * those save the images to the static folder. They then resolve the stored promise with a map of
 * file URIs and a success flag, and clear it.
 */
package cn.com.norsaren.megvii;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.megvii.idcardlib.util.Util;
import com.megvii.idcardquality.IDCardQualityLicenseManager;
import com.megvii.licensemanager.Manager;

import org.json.JSONObject;

public class MegIDCardModule extends ReactContextBaseJavaModule {

    /**
     * Holds only the latest scan promise. A second scan started before the first returns replaces
     * it, and it is set to null once resolved, so each promise is resolved at most once.
     */
    Promise promise;

    public MegIDCardModule(ReactApplicationContext reactContext) {
        super(reactContext);
        folder = Bitmaps.getFolder(reactContext);
        // The activity reaches this module only through this static reference, so it points at the
        // most recently constructed module.
        instance = this;
    }

    @Override
    public String getName() {
        return "MegIDCard";
    }

    static String folder;
    static MegIDCardModule instance;

    public void onActivityResultForFront(int resultCode, Intent data) {
        WritableMap params = Arguments.createMap();
        try {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // 获取身份证正面照及头像
                byte[] idcardImg = data.getByteArrayExtra("idcardImg");
                byte[] portraitImg = data.getByteArrayExtra("portraitImg");

                String imgPath = Bitmaps.saveBitmap(idcardImg, "idCardFront.png", folder);
                String avatarPath = Bitmaps.saveBitmap(portraitImg, "idCardAvatar.png", folder);

                params.putString("img", "file://" + imgPath);
                params.putString("avatar", "file://" + avatarPath);
                params.putBoolean("success", !imgPath.isEmpty() && !avatarPath.isEmpty());
            } else {
                params.putBoolean("success", false);
                params.putString("result", "扫描失败");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (promise != null) {
            Log.d("ScanBridge", params.toString());
            promise.resolve(params);
            promise = null;
        } else {
            Log.d("ScanBridge", "MegIDCardModule Front promise is null ");
        }
    }

    public void onActivityResultForBack(int resultCode, Intent data) {
        WritableMap params = Arguments.createMap();
        try {
            // Unlike the front handler, resultCode is not checked here; only a null intent counts
            // as failure.
            if (data != null) {
                byte[] idcardImg = data.getByteArrayExtra("idcardImg");
                String imgPath = Bitmaps.saveBitmap(idcardImg, "idCardBack.png", folder);
                params.putString("img", "file://" + imgPath);
                params.putBoolean("success", !imgPath.isEmpty());
            } else {
                params.putString("result", "扫描失败");
                params.putBoolean("success", false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (promise != null) {
            Log.d("ScanBridge", params.toString());
            promise.resolve(params);
            promise = null;
        } else {
            Log.d("ScanBridge", "MegIDCardModule Back promise is null ");
        }
    }


    @ReactMethod
    public void init(Promise promise) {
        Activity activity = getCurrentActivity();
        // 检测软件授权
        try {
            Manager manager = new Manager(activity);
            IDCardQualityLicenseManager idCardLicenseManager = new IDCardQualityLicenseManager(
                    activity);
            manager.registerLicenseManager(idCardLicenseManager);
            final String uuid = Util.getUUIDString(activity);
            manager.takeLicenseFromNetwork(uuid);

            JSONObject obj = new JSONObject();
            // A positive value from the cached license check counts as authorized; the promise
            // then resolves with a JSON string rather than a map.
            if (idCardLicenseManager.checkCachedLicense() > 0) {
                Log.d("ScanBridge", "授权成功");
                obj.put("msg", "授权成功");
                promise.resolve(obj.toString());
            } else {
                Log.d("ScanBridge", "授权失败");
                obj.put("msg", "授权失败");
                promise.reject("400", obj.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
            promise.reject("500", e);
        }
    }


    @ReactMethod
    public void scanningFont(Promise promise) {
        this.promise = promise;
        MegIDCardActivity.startActivityForFront(getCurrentActivity());
    }

    @ReactMethod
    public void scanningBack(Promise promise) {
        this.promise = promise;
        MegIDCardActivity.startActivityForBack(getCurrentActivity());
    }
}
