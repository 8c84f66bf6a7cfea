/*
 * Acts as an invisible relay between the React bridge and the scanner activity. A static starter
 * stores a request code in the intent, onCreate immediately launches the scan with that code, and
 * onActivityResult uses the same code to route the result to the module's shared instance before
 * closing itself. The module's static instance must be set before a result arrives.
 */
package cn.com.norsaren.megvii;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.megvii.idcardlib.IDCardScanActivity;

/**
 * 专注处理身份证扫描
 */
public class MegIDCardActivity extends AppCompatActivity {

    /**
     * Each request code also picks the scan side as key - REQUEST_CODE_FRONT, so 100 gives 0
     * (front) and 101 gives 1 (back). These values must stay adjacent.
     */
    private static final int REQUEST_CODE_FRONT = 100;
    private static final int REQUEST_CODE_BACK = 101;

    private static final String INTENT_KEY = "INTENT_KEY";

    public static void startActivityForFront(Activity activity) {
        Intent i = new Intent(activity, MegIDCardActivity.class);
        i.putExtra(INTENT_KEY, REQUEST_CODE_FRONT);
        activity.startActivity(i);
    }

    public static void startActivityForBack(Activity activity) {
        Intent i = new Intent(activity, MegIDCardActivity.class);
        i.putExtra(INTENT_KEY, REQUEST_CODE_BACK);
        activity.startActivity(i);
    }

    /**
     * 处理扫描逻辑
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the extra is missing, the front scan is the default.
        int key = getIntent().getIntExtra(INTENT_KEY, REQUEST_CODE_FRONT);

        Intent i = new Intent(this, IDCardScanActivity.class);

        i.putExtra("side", key - REQUEST_CODE_FRONT);// 0：识别正面；1：识别反面
        i.putExtra("isvertical", true);// true（手机竖屏），false（手机横屏）

        // The request code is reused unchanged so onActivityResult can tell which side was
        // scanned.
        startActivityForResult(i, key);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_FRONT:
                MegIDCardModule.instance.onActivityResultForFront(resultCode, data);
                break;
            case REQUEST_CODE_BACK:
                MegIDCardModule.instance.onActivityResultForBack(resultCode, data);
                break;
        }
        // Finishes for any request code, so codes other than the two known ones are dropped
        // without a callback.
        finish();
    }
}
