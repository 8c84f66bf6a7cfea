package cn.com.norsaren.reactnative;

import static org.junit.Assert.assertEquals;

import com.facebook.react.bridge.NativeModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReactHost.ShadowArguments.class)
public class NorsarenPackageTest {

    @Test
    public void loadsTheThreeModules() {
        List<String> names = new ArrayList<>();
        for (NativeModule module : new ReactHost().modules) {
            names.add(module.getName());
        }
        assertEquals(Arrays.asList("MegIDCard", "Getui", "Unionpay"), names);
    }
}
