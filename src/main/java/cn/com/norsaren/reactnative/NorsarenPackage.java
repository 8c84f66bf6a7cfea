/*
 * Registers the app's native modules with React Native. The host calls createNativeModules once
 * with its application context and gets one instance each of the ID-card, push and payment
 * modules. No JavaScript modules or view managers are added.
 */
package cn.com.norsaren.reactnative;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import cn.com.norsaren.megvii.MegIDCardModule;
import cn.com.norsaren.reactnative.getui.GetuiModule;
import com.unionpay.uppay.UnionpayModule;

/**
 * 注册三个模块: MegIDCard, Getui, Unionpay
 */
public class NorsarenPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // All three modules share the one context. ReactHost iterates this list in this order when
        // it initializes them and when it looks a module up by name.
        return Arrays.<NativeModule>asList(new MegIDCardModule(reactContext), new GetuiModule(reactContext),
                new UnionpayModule(reactContext));
    }

    @Override
    public List<Class<? extends JavaScriptModule>> createJSModules() {
        return Collections.emptyList();
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
