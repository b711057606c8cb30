package com.example.dingdingjumper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.pointNetAtClosedPort();
    }

    @Test
    public void buttonOpensPaymentActivity() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.mainPayButton).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PaymentActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void wakeUpShowsWhenLockedAndAsksToDismissKeyguard() {
        Context ctx = RuntimeEnvironment.getApplication();
        KeyguardManager km = (KeyguardManager) ctx.getSystemService(Context.KEYGUARD_SERVICE);
        shadowOf(km).setKeyguardLocked(true);
        Intent intent = new Intent(ctx, MainActivity.class).putExtra("wake_up", true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertTrue(shadowOf(activity).getShowWhenLocked());
        assertTrue(shadowOf(activity).getTurnScreenOn());
        // 锁屏解除时，之前的解除请求得到成功回调
        shadowOf(km).setKeyguardLocked(false);
        boolean dismissed = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MainActivity")) {
            dismissed |= item.msg.equals("锁屏已解除");
        }
        assertTrue(dismissed);
    }
}
