package com.example.dingdingjumper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.PowerManager;

import com.example.dingdingjumper.stub.StubServer;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class JumpReceiverTest {
    private static final String DINGTALK = "com.alibaba.android.rimet";
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // 连不上服务器的新设备：试用中
        TestSupport.pointNetAtClosedPort();
    }

    /** 在包管理器里装上带启动入口的钉钉 */
    private void installDingTalk() {
        PackageInfo info = new PackageInfo();
        info.packageName = DINGTALK;
        PackageManager pm = app.getPackageManager();
        shadowOf(pm).installPackage(info);
        ComponentName launcher = new ComponentName(DINGTALK, DINGTALK + ".LaunchActivity");
        shadowOf(pm).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(pm).addIntentFilterForActivity(launcher, filter);
    }

    private void jump(String type) {
        Intent intent = new Intent(JumpReceiver.ACTION_JUMP_CLOCK).setPackage(app.getPackageName());
        if (type != null) intent.putExtra("type", type);
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void assertDingTalkStarted() {
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(DINGTALK, started.getComponent().getPackageName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void unlockedLaunchesDingTalkAndRelaunches() {
        installDingTalk();
        jump("上班");
        boolean swipeSent = false;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            swipeSent |= "com.example.dingdingjumper.DISMISS_KEYGUARD".equals(sent.getAction())
                    && app.getPackageName().equals(sent.getPackage());
        }
        assertTrue(swipeSent);
        PowerManager.WakeLock cpuWakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(cpuWakeLock.isHeld());

        advance(999);
        assertNull(shadowOf(app).getNextStartedActivity());
        advance(1);
        assertDingTalkStarted();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(101);
        assertEquals("执行上班打卡", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("已打开钉钉，请完成上班打卡", ShadowToast.getTextOfLatestToast());

        advance(2500);
        assertDingTalkStarted();
        // 跳转结束即释放部分唤醒锁
        assertFalse(cpuWakeLock.isHeld());
    }

    @Test
    public void typeDefaultsToClockIn() {
        installDingTalk();
        jump(null);
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("JumpReceiver")) {
            logged |= item.msg.equals("收到跳转指令: 打卡");
        }
        assertTrue(logged);
    }

    @Test
    public void lockedStartsWakeUpThenLaunchesAtFifthPoll() {
        installDingTalk();
        KeyguardManager km = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        shadowOf(km).setKeyguardLocked(true);
        jump("下班");

        advance(1799);
        assertNull(shadowOf(app).getNextStartedActivity());
        advance(1);
        Intent wake = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), wake.getComponent().getClassName());
        assertTrue(wake.getBooleanExtra("wake_up", false));

        advance(2399);
        assertNull(shadowOf(app).getNextStartedActivity());
        advance(1);
        assertDingTalkStarted();
    }

    @Test
    public void dingTalkNotInstalled() {
        jump("上班");
        advance(5000);
        assertEquals("未安装钉钉应用，请先安装", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void notLicensedDoesNothing() throws Exception {
        installDingTalk();
        StubServer stub = TestSupport.startStub();
        try {
            jump("上班");
            advance(5000);
            assertNull(shadowOf(app).getNextStartedActivity());
            assertEquals(1, shadowOf(app).getBroadcastIntents().size());
        } finally {
            stub.stop();
        }
    }

    @Test
    public void serviceSwipesUpOnDismissKeyguard() {
        ServiceController<DingDingAccessibilityService> controller =
                Robolectric.buildService(DingDingAccessibilityService.class).create();
        DingDingAccessibilityService service = controller.get();
        service.onServiceConnected();

        app.sendBroadcast(new Intent("com.example.dingdingjumper.DISMISS_KEYGUARD").setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(service).getGesturesDispatched().size());

        controller.destroy();
        app.sendBroadcast(new Intent("com.example.dingdingjumper.DISMISS_KEYGUARD").setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(service).getGesturesDispatched().size());
    }
}
