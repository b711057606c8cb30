package com.example.dingdingjumper;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Path;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

/**
 * 无障碍服务：收到 DISMISS_KEYGUARD 广播后执行一次上滑手势，消除锁屏。
 */
public class DingDingAccessibilityService extends AccessibilityService {
    private static final String TAG = "DingDingAccessibility";
    public static final String ACTION_DISMISS_KEYGUARD = "com.example.dingdingjumper.DISMISS_KEYGUARD";

    private boolean registered = false;

    private final BroadcastReceiver dismissReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            swipeUp();
        }
    };

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        IntentFilter filter = new IntentFilter(ACTION_DISMISS_KEYGUARD);
        // 只接收本应用发出的广播
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(dismissReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(dismissReceiver, filter);
        }
        registered = true;
        Log.d(TAG, "无障碍服务已连接");
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    public void onDestroy() {
        if (registered) {
            unregisterReceiver(dismissReceiver);
            registered = false;
        }
        super.onDestroy();
    }

    // 从屏幕底部附近上滑到上部
    private void swipeUp() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        float x = dm.widthPixels / 2f;
        Path path = new Path();
        path.moveTo(x, dm.heightPixels * 0.9f);
        path.lineTo(x, dm.heightPixels * 0.2f);
        GestureDescription gesture = new GestureDescription.Builder()
                .addStroke(new GestureDescription.StrokeDescription(path, 0, 300))
                .build();
        boolean ok = dispatchGesture(gesture, null, null);
        Log.d(TAG, ok ? "已执行上滑解锁手势" : "上滑解锁手势发送失败");
    }
}
