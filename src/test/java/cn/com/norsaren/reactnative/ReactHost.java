/*
 * Builds a small React Native runtime for tests. It makes a resumed Activity and a
 * ReactApplicationContext bound to a mocked CatalystInstance, then loads and initializes the
 * package's modules. Events a module emits reach the events list as "name data". start and answer
 * replay Robolectric's record of started activities, so a test runs the screens a module opened
 * and hands their results back by hand. JsPromise captures one answer as text for assertions.
 * ShadowArguments backs Arguments' maps and arrays with plain Java collections.
 */
package cn.com.norsaren.reactnative;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.queue.ReactQueueConfiguration;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the React Native app for the example and the tests: an activity in front, a bridge that
 * loads NorsarenPackage, carries promises' answers and records the events sent to JavaScript.
 */
public class ReactHost {

    /**
     * setup() drives the activity through onCreate to onResume, so it can start other activities
     * and have them recorded.
     */
    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    public final ReactApplicationContext context = new ReactApplicationContext(activity.getApplication());
    public final List<NativeModule> modules;
    public final List<String> events = new ArrayList<>();

    public ReactHost() {
        CatalystInstance catalyst = mock(CatalystInstance.class);
        // initializeWithInstance reads the queue configuration from the instance, so the mock must
        // return a non-null one.
        when(catalyst.getReactQueueConfiguration()).thenReturn(mock(ReactQueueConfiguration.class));
        // The lambda implements emit(name, data). data is a map proxy, so concatenation uses its
        // collection's toString, e.g. "onGetuiReceive {t=Hi, n=5}".
        RCTDeviceEventEmitter emitter = (name, data) -> events.add(name + " " + data);
        when(catalyst.getJSModule(RCTDeviceEventEmitter.class)).thenReturn(emitter);
        // After this, getJSModule on the context goes to the mock, which hands back the emitter
        // above.
        context.initializeWithInstance(catalyst);
        // This makes activity the context's current activity, which modules use to start screens.
        // MegIDCardTest's context without it gets init rejected with 500.
        context.onResume(activity);
        modules = new NorsarenPackage().createNativeModules(context);
        for (NativeModule module : modules) {
            // Modules are initialized only after the context has its instance and activity, so
            // initialize can reach both.
            module.initialize();
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends NativeModule> T module(String name) {
        for (NativeModule module : modules) {
            if (module.getName().equals(name)) {
                return (T) module;
            }
        }
        // Lookup is a linear search by getName. An unknown name throws with that name, and a wrong
        // T fails with ClassCastException at the caller.
        throw new IllegalArgumentException(name);
    }

    /** Starts the activity that a module asked the current activity to start. */
    public <T extends Activity> T start(Class<T> type) {
        // Each call takes the next recorded start, so starts are consumed in the order the modules
        // made them.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Building with the module's own intent lets the activity read the module's extras in
        // onCreate.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Runs the screen that {@code from} started for a result and hands its answer back. */
    public static void answer(Activity from, Class<? extends Activity> screen) {
        // Takes the next start that `from` made for a result.
        IntentForResult next = shadowOf(from).getNextStartedActivityForResult();
        Activity done = Robolectric.buildActivity(screen, next.intent).setup().get();
        // Returns whatever code and intent the screen set, including RESULT_CANCELED with a null
        // intent, into `from`'s onActivityResult.
        shadowOf(from).receiveResult(next.intent, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
    }

    /** A picture as the camera gives it: PNG bytes of 6 x 3 pixels of one colour. */
    public static byte[] png(int color) {
        Bitmap bitmap = Bitmap.createBitmap(6, 3, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality 100 is ignored and decoding gives back exactly the 6 x 3
        // pixels.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** A promise as JavaScript gets it: the bridge carries strings, booleans, numbers, maps and arrays. */
    public static class JsPromise implements Promise {
        public Object value;
        public String code;
        public String message;

        @Override
        public void resolve(Object value) {
            // Accepts only the types the bridge can carry, plus null. Resolving, say, a
            // java.util.HashMap throws and fails the test, as the real conversion would.
            if (value != null && !(value instanceof String || value instanceof Boolean || value instanceof Number
                    || value instanceof ReadableMap || value instanceof ReadableArray)) {
                throw new RuntimeException("Cannot convert argument of type " + value.getClass());
            }
            // Each resolve overwrites the value, so a promise reused across calls shows only the
            // last answer.
            this.value = value;
        }

        @Override
        public void reject(String code, String message) {
            this.code = code;
            this.message = message;
        }

        @Override
        public void reject(String code, Throwable e) {
            // Every overload funnels into reject(code, message). A Throwable alone is kept as its
            // toString; with a message given, the message wins.
            reject(code, e.toString());
        }

        @Override
        public void reject(String code, String message, Throwable e) {
            reject(code, message);
        }

        @Override
        public void reject(String message) {
            // A rejection with a message but no code prints as "reject null message".
            reject(null, message);
        }

        @Override
        public void reject(Throwable e) {
            reject(null, e.toString());
        }

        @Override
        public String toString() {
            // Any code or message marks a rejection. Resolving true prints "resolve true", and
            // reject("500", "x") prints "reject 500 x". An untouched promise prints "resolve
            // null".
            return code == null && message == null ? "resolve " + value : "reject " + code + " " + message;
        }
    }

    /** The native maps and arrays need React Native's JNI library: plain Java ones stand in. */
    @Implements(Arguments.class)
    public static class ShadowArguments {

        @Implementation
        public static WritableMap createMap() {
            // LinkedHashMap keeps insertion order, so a printed map lists keys in the order the
            // module put them.
            return plain(WritableMap.class, new LinkedHashMap<>());
        }

        @Implementation
        public static WritableArray createArray() {
            return plain(WritableArray.class, new ArrayList<>());
        }

        @SuppressWarnings("unchecked")
        private static <T> T plain(Class<T> type, Object data) {
            // A dynamic proxy implements the requested interface, and each call is routed to the
            // collection by method name alone.
            return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
                String name = method.getName();
                if (name.startsWith("put")) {
                    // put*(key, value) stores the value as given. putNull has one argument, so it
                    // stores null. Nested maps and arrays are stored as proxies and print as
                    // nested text.
                    return ((Map<Object, Object>) data).put(args[0], args.length > 1 ? args[1] : null);
                } else if (name.startsWith("push")) {
                    // pushNull has no arguments, so args is null and a null element is added.
                    return ((List<Object>) data).add(args == null ? null : args[0]);
                } else if (name.equals("size")) {
                    return ((List<?>) data).size();
                } else if (name.equals("hasKey")) {
                    return ((Map<?, ?>) data).containsKey(args[0]);
                } else if (name.startsWith("get")) {
                    // get* reads by key from a map or by index from a list. The boxed result is
                    // unboxed to the method's return type, e.g. Boolean for getBoolean.
                    return data instanceof Map ? ((Map<?, ?>) data).get(args[0]) : ((List<?>) data).get((Integer) args[0]);
                }
                // toString returns the collection's text. Other calls, such as hashCode or equals,
                // run on the collection itself.
                return name.equals("toString") ? data.toString() : method.invoke(data, args);
            });
        }
    }
}
