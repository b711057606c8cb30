/*
 * Handles the jump broadcast: after a license check it takes a partial wake lock, wakes the screen
 * if it is off, and asks for a swipe that dismisses the keyguard. Starting one second later, it
 * polls the keyguard every 800 ms. Once the keyguard is unlocked, or after five locked polls, it
 * opens DingTalk through its launch intent, shows a notification and a toast, and relaunches 2500
 * ms later. goAsync keeps the broadcast open across these posted steps. Each path that ends the
 * job calls finishJob, which releases the CPU wake lock and finishes the pending result.
 */
package com.example.dingdingjumper;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

/**
 * 接收跳转广播，执行"上滑解锁 + 拉起钉钉"跳转动作。
 */
public class JumpReceiver extends BroadcastReceiver {
    private static final String TAG = "JumpReceiver";
    public static final String ACTION_JUMP_CLOCK = "com.example.dingdingjumper.JUMP_CLOCK";
    
    private static final String DINGTALK_PACKAGE_NAME = "com.alibaba.android.rimet";
    private static final String CHANNEL_ID = "DingDingAccessibilityChannel";
    private static final int JUMP_NOTIFICATION_ID = 101;
    
    @Override
    public void onReceive(final Context context, Intent intent) {
        String action = intent.getAction();
        // Any other action, or a null one, returns before goAsync, so there is no pending result
        // to finish on this path.
        if (action == null || !ACTION_JUMP_CLOCK.equals(action)) {
            return;
        }
        
        // 检查授权
        if (!LicenseManager.isUnlocked(context)) {
            Log.d(TAG, "未授权，跳过跳转");
            return;
        }
        
        // A missing or empty "type" extra falls back to "打卡". The value only feeds log,
        // notification and toast text; for example, type "上班" gives the toast "已打开钉钉，请完成上班打卡".
        String type = intent.getStringExtra("type");
        if (type == null || type.isEmpty()) {
            type = "打卡";
        }
        final String clockType = type;
        
        Log.d(TAG, "收到跳转指令: " + clockType);
        
        // 使用 PendingResult 让系统知道我们需要更多时间
        final BroadcastReceiver.PendingResult pendingResult = goAsync();
        // Every posted runnable runs on the main thread, so the poll counter and the launch steps
        // never run concurrently.
        final Handler handler = new Handler(Looper.getMainLooper());
        
        // 保持CPU运行并点亮屏幕
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // wl stays null if creation or acquire throws. It is then copied into a final local so the
        // runnables can use it, and finishJob accepts null.
        PowerManager.WakeLock wl = null;
        try {
            wl = pm.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, "DingDingJumper:JumpWakeLock");
            // 跳转结束时释放；超时只是兜底
            wl.acquire(10 * 60 * 1000L); // 10分钟
        } catch (Exception e) {
            Log.e(TAG, "获取部分唤醒锁失败", e);
        }
        final PowerManager.WakeLock cpuWakeLock = wl;
        try {
            // This screen lock is taken only when the display is off. It is not released here; its
            // 60-second timeout ends it.
            if (!pm.isInteractive()) {
                PowerManager.WakeLock screenWl = pm.newWakeLock(
                    PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                    "DingDingJumper:JumpScreenWake");
                screenWl.acquire(60 * 1000L); // 1分钟，足够点亮屏幕
            }
        } catch (Exception e) {
            Log.e(TAG, "亮屏失败", e);
        }
        
        // 提取拉起钉钉的逻辑
        final Runnable launchDingTalk = new Runnable() {
            @Override
            public void run() {
                try {
                    Intent launch = context.getPackageManager()
                        .getLaunchIntentForPackage(DINGTALK_PACKAGE_NAME);
                    // A null launch intent means the package has no launchable activity, which
                    // takes the not-installed branch and finishes the job at once.
                    if (launch != null) {
                        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(launch);
                        Log.d(TAG, "钉钉已启动");
                        showNotification(context, "执行" + clockType + "打卡", "已打开钉钉，请完成打卡");
                        Toast.makeText(context, "已打开钉钉，请完成" + clockType + "打卡", Toast.LENGTH_LONG).show();
                        
                        // A second launch follows 2500 ms later. finishJob() sits in finally, so the
                        // broadcast completes whether or not the relaunch works.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Intent relaunch = context.getPackageManager()
                                        .getLaunchIntentForPackage(DINGTALK_PACKAGE_NAME);
                                    if (relaunch != null) {
                                        relaunch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        context.startActivity(relaunch);
                                        Log.d(TAG, "钉钉补拉完成");
                                    }
                                } catch (Exception e) {
                                    Log.e(TAG, "补拉钉钉失败", e);
                                } finally {
                                    finishJob(pendingResult, cpuWakeLock);
                                }
                            }
                        }, 2500L);
                    } else {
                        Log.e(TAG, "钉钉应用未安装");
                        Toast.makeText(context, "未安装钉钉应用，请先安装", Toast.LENGTH_LONG).show();
                        finishJob(pendingResult, cpuWakeLock);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "跳转钉钉失败", e);
                    finishJob(pendingResult, cpuWakeLock);
                }
            }
        };
        
        // 发送广播请求上滑消除锁屏
        try {
            Intent swipeIntent = new Intent(DingDingAccessibilityService.ACTION_DISMISS_KEYGUARD);
            // setPackage limits delivery of the dismiss request to receivers in this app's own
            // package.
            swipeIntent.setPackage(context.getPackageName());
            context.sendBroadcast(swipeIntent);
            Log.d(TAG, "已发送上滑解锁请求");
        } catch (Exception e) {
            Log.e(TAG, "发送上滑解锁请求失败", e);
        }
        
        // 轮询锁屏状态：确认已解锁再拉起钉钉
        final int[] polls = {0};
        final Runnable pollUnlock = new Runnable() {
            @Override
            public void run() {
                try {
                    // If the keyguard stays locked, polls run at 1.0, 1.8, 2.6, 3.4 and 4.2 s. The
                    // second poll, at 1.8 s, starts MainActivity. The fifth poll brings the count
                    // to 5 and launches DingTalk anyway.
                    if (!isKeyguardLocked(context)) {
                        Log.d(TAG, "锁屏已解除，拉起钉钉");
                        launchDingTalk.run();
                    } else {
                        polls[0]++;
                        Log.d(TAG, "锁屏仍未解除，第" + polls[0] + "次轮询");
                        // 第二次检测到锁屏时启动 MainActivity 协助解锁
                        if (polls[0] == 2) {
                            wakeAndDismissKeyguard(context);
                        }
                        if (polls[0] < 5) {
                            handler.postDelayed(this, 800L);
                        } else {
                            Log.d(TAG, "多次尝试未解除锁屏，尽力拉起钉钉");
                            launchDingTalk.run();
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "轮询锁屏异常", e);
                    // On an exception here no launch is attempted; the job simply ends.
                    finishJob(pendingResult, cpuWakeLock);
                }
            }
        };
        // 给上滑动画一点时间后再开始轮询
        handler.postDelayed(pollUnlock, 1000L);
    }
    
    /**
     * 启动 MainActivity 并携带 wake_up 参数，尝试解除锁屏。
     */
    private void wakeAndDismissKeyguard(Context context) {
        try {
            Intent intent = new Intent(context, MainActivity.class);
            // NEW_TASK is needed to start an activity from a receiver's context. CLEAR_TOP removes
            // any activities above an existing MainActivity in its task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                           Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("wake_up", true);
            context.startActivity(intent);
            Log.d(TAG, "已启动MainActivity解除锁屏");
        } catch (Exception e) {
            Log.e(TAG, "启动MainActivity失败", e);
        }
    }
    
    /** 释放部分唤醒锁并结束广播 */
    private static void finishJob(BroadcastReceiver.PendingResult pendingResult, PowerManager.WakeLock wl) {
        // The 10-minute timed acquire may already have expired, and releasing an unheld lock
        // throws. The isHeld check avoids that, so pendingResult.finish is still reached.
        if (wl != null && wl.isHeld()) {
            wl.release();
        }
        pendingResult.finish();
    }
    
    private boolean isKeyguardLocked(Context context) {
        try {
            KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            // A null manager or a thrown exception is treated as unlocked, so the poll then
            // launches DingTalk immediately.
            return km != null && km.isKeyguardLocked();
        } catch (Exception e) {
            return false;
        }
    }
    
    private void showNotification(Context context, String title, String content) {
        try {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            
            // The channel is created on every call. Recreating a channel with the same ID updates
            // it rather than adding a duplicate.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    "钉钉跳转器通知", NotificationManager.IMPORTANCE_DEFAULT);
                nm.createNotificationChannel(channel);
            }
            
            Notification notification;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notification = new Notification.Builder(context, CHANNEL_ID)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setSmallIcon(R.drawable.ic_launcher_foreground)
                    .build();
            } else {
                // Before Android O the builder takes no channel ID; both branches set the same
                // title, text and icon.
                notification = new Notification.Builder(context)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setSmallIcon(R.drawable.ic_launcher_foreground)
                    .build();
            }
            // The fixed ID makes each jump's notification replace the previous one instead of
            // stacking.
            nm.notify(JUMP_NOTIFICATION_ID, notification);
        } catch (Exception e) {
            Log.e(TAG, "显示通知失败", e);
        }
    }
}
