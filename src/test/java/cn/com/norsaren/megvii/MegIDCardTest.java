/*
 * Tests the ID-card module under Robolectric through ReactHost. Each scan test follows the same
 * order: call the module, start the relay activity it asked the host activity to start, take the
 * scan intent that the relay started for a result, then feed a result back. The test then reads
 * the promise's saved picture URIs. Init is checked both with a current activity and without one.
 */
package cn.com.norsaren.megvii;

import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.megvii.idcardlib.IDCardScanActivity;

import cn.com.norsaren.reactnative.ReactHost;
import cn.com.norsaren.reactnative.ReactHost.JsPromise;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReactHost.ShadowArguments.class)
public class MegIDCardTest {

    private ReactHost host;
    private MegIDCardModule module;
    /**
     * JUnit makes a new test instance for each test method, so this promise starts unanswered in
     * every test.
     */
    private final JsPromise promise = new JsPromise();

    @Before
    public void setUp() {
        host = new ReactHost();
        module = host.module("MegIDCard");
    }

    @Test
    public void initIsRefusedByTheLicenceServer() {
        module.init(promise);
        // The expected text is JsPromise.toString of a rejection: "reject", then the code, then
        // the message.
        assertEquals("reject 400 {\"msg\":\"授权失败\"}", promise.toString());
    }

    @Test
    public void initWithoutActivityRejects500() {
        // This context never gets onResume(activity), so it has no current activity, and init must
        // reject with code 500.
        new MegIDCardModule(new ReactApplicationContext(RuntimeEnvironment.getApplication())).init(promise);
        assertEquals("500", promise.code);
    }

    @Test
    public void scanningFontSavesCardAndAvatar() {
        module.scanningFont(promise);
        MegIDCardActivity relay = host.start(MegIDCardActivity.class);
        IntentForResult scan = shadowOf(relay).getNextStartedActivityForResult();
        // The front scan uses request code 100 and side 0; the back scan below sends side 1.
        assertEquals(100, scan.requestCode);
        assertEquals(0, scan.intent.getIntExtra("side", -1));
        // receiveResult calls the relay's onActivityResult at once, so the promise is already
        // settled on the next line.
        shadowOf(relay).receiveResult(scan.intent, RESULT_OK,
                new Intent().putExtra("idcardImg", ReactHost.png(Color.BLUE)).putExtra("portraitImg", ReactHost.png(Color.RED)));

        // The map is the proxy from ReactHost.ShadowArguments, so getString and getBoolean read
        // its plain values.
        ReadableMap result = (ReadableMap) promise.value;
        assertTrue(result.getBoolean("success"));
        assertSaved(result.getString("img"), "idCardFront.png", Color.BLUE);
        assertSaved(result.getString("avatar"), "idCardAvatar.png", Color.RED);
        // The relay finishes itself once it has answered the promise.
        assertTrue(relay.isFinishing());
    }

    @Test
    public void scanningBackSavesCard() {
        module.scanningBack(promise);
        MegIDCardActivity relay = host.start(MegIDCardActivity.class);
        IntentForResult scan = shadowOf(relay).getNextStartedActivityForResult();
        assertEquals(1, scan.intent.getIntExtra("side", -1));
        shadowOf(relay).receiveResult(scan.intent, RESULT_OK, new Intent().putExtra("idcardImg", ReactHost.png(Color.GREEN)));

        ReadableMap result = (ReadableMap) promise.value;
        assertTrue(result.getBoolean("success"));
        assertSaved(result.getString("img"), "idCardBack.png", Color.GREEN);
    }

    @Test
    public void cancelledScanAnswersFailure() {
        module.scanningFont(promise);
        ReactHost.answer(host.start(MegIDCardActivity.class), IDCardScanActivity.class);
        // A screen that ends with RESULT_CANCELED and no data resolves success=false. The key
        // order differs between front and back because the maps keep insertion order, so the
        // module puts the two keys in opposite orders on the two paths.
        assertEquals("resolve {success=false, result=扫描失败}", promise.toString());

        JsPromise back = new JsPromise();
        module.scanningBack(back);
        ReactHost.answer(host.start(MegIDCardActivity.class), IDCardScanActivity.class);
        assertEquals("resolve {result=扫描失败, success=false}", back.toString());
    }

    @Test
    public void pictureThatCannotBeSavedGivesEmptyPath() {
        // A folder that does not exist gives an empty string, not an exception.
        assertEquals("", Bitmaps.saveBitmap(ReactHost.png(Color.BLUE), "x.png", "/no/such/folder"));
    }

    private static void assertSaved(String uri, String name, int color) {
        assertEquals("file://" + Bitmaps.getFolder(RuntimeEnvironment.getApplication()) + "/" + name, uri);
        // Decoding the file proves a real PNG was written. Width 6 and pixel (5, 2), the
        // bottom-right corner of the 6 x 3 picture, show it is the same picture in the same
        // colour.
        Bitmap saved = BitmapFactory.decodeFile(uri.substring("file://".length()));
        assertEquals(6, saved.getWidth());
        assertEquals(color, saved.getPixel(5, 2));
    }
}
