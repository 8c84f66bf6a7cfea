/*
 * Handles broadcasts from the push SDK, branching on the integer action in the intent extras. For
 * payload broadcasts it first sends a feedback call to PushManager, then parses the bytes as JSON.
 * If the app process is in the foreground, the JSON goes to GetuiModule.onReceive for JavaScript;
 * otherwise a system notification may be posted from the fields t, m and s. Client-id broadcasts
 * and all other actions are only logged, and _isApplicationRunning chooses between the two payload
 * paths.
 */
package cn.com.norsaren.reactnative.getui;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import com.igexin.sdk.PushManager;

import java.util.List;

import org.json.JSONObject;

public class GetuiReceiver extends BroadcastReceiver {

    public static StringBuilder payloadData = new StringBuilder();

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        // A missing extras bundle gives action 0, which falls to the default branch, where the
        // bundle is null-checked before logging.
        int action = bundle == null ? 0 : bundle.getInt("action");
        switch (action) {
            case 10001:
                // 获取透传数据
                byte[] payload = bundle.getByteArray("payload");

                String taskid = bundle.getString("taskid");
                String messageid = bundle.getString("messageid");

                // 第三方回执调用接口
                boolean result = PushManager.getInstance().sendFeedbackMessage(context, taskid, messageid, 90001);
                // The feedback result is only printed; handling goes on whether it succeeded or
                // not. The payload bytes are decoded with the platform default charset.
                System.out.println("第三方回执接口调用" + (result ? "成功" : "失败") + new String(payload));

                try {
                    // Any exception from parsing, or from a missing t, m or s, is caught below, so
                    // such a payload produces neither a notification nor an event.
                    JSONObject json = new JSONObject(new String(payload));
                    // The foreground path forwards the whole JSON whatever t, m and s hold; those
                    // keys are read only when the app is not in the foreground.
                    if (!_isApplicationRunning(context)) {
                        String t = json.getString("t");
                        String m = json.getString("m");
                        int s = json.getInt("s");
                        // Only s equal to 1 produces a notification. Any other value returns at
                        // once, which also skips the action log at the end of onReceive.
                        if (s == 1) {
                            NotificationManager mNotificationManager =
                                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                            Notification.Builder builder = new Notification.Builder(context);
                            String packageName = context.getApplicationContext().getPackageName();
                            Intent packageIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
                            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and
                            // updates its extras; tapping the notification opens the package's
                            // launch activity.
                            PendingIntent mPendingIntent = PendingIntent.getActivity(context, 0, packageIntent,
                                    PendingIntent.FLAG_UPDATE_CURRENT);

                            builder.setContentIntent(mPendingIntent);
                            builder.setSmallIcon(R.drawable.ic_launcher);
                            builder.setWhen(System.currentTimeMillis());
                            builder.setContentTitle(t);
                            builder.setContentText(m);
                            builder.setTicker("您有新的通知来了");
                            builder.setOngoing(true);
                            builder.setSound(Uri.withAppendedPath(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, "5"));
                            builder.setVibrate(new long[]{2000, 1000, 4000});

                            Notification notification = builder.build();
                            // Combined with setOngoing above, the notification cannot be swiped
                            // away but is removed once tapped.
                            notification.flags |= Notification.FLAG_AUTO_CANCEL;

                            // The notification id is always 0, so each new payload replaces the
                            // previous notification instead of stacking.
                            mNotificationManager.notify(0, notification);
                        } else {
                            return;
                        }

                    } else {
                        GetuiModule.onReceive(json);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case 10002:
                // 获取ClientID(CID)
                String cid = bundle.getString("clientid");
                Log.d("Norsaren", "===>" + cid);
                break;
            default:
                Log.d("Norsaren", intent.toString());
                if (bundle != null)
                    Log.d("Norsaren", bundle.toString());
                break;
        }
        Log.d("Norsaren", action + " <- action -> " + intent.getAction());
    }


    /**
     * Returns true only if a running process named after this package has foreground importance
     * and a non-empty pkgList; a process that is running in the background counts as not running.
     * The inner loop only tests that pkgList has at least one entry, setting the flag on the first
     * one.
     */
    private boolean _isApplicationRunning(Context context) {
        boolean isRunning = false;
        ActivityManager activityManager = (ActivityManager) context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo processInfo : procInfos) {
            if (processInfo.processName.equals(context.getApplicationContext().getPackageName())) {
                if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    for (String activeProcess : processInfo.pkgList) {
                        isRunning = true;
                        break;
                    }
                }
            }
        }
        return isRunning;

    }
}
