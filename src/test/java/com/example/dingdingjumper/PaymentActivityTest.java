package com.example.dingdingjumper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PaymentActivityTest {

    @Before
    public void setUp() throws Exception {
        MainActivityTest.pointNetAtClosedPort();
    }

    @Test
    public void showsDeviceCodeAndStatusAndAsksForCode() {
        PaymentActivity activity = Robolectric.buildActivity(PaymentActivity.class).setup().get();
        String code = ((TextView) activity.findViewById(R.id.payDeviceCodeText)).getText().toString();
        assertTrue(code, code.matches("DDJ-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}"));
        String status = ((TextView) activity.findViewById(R.id.payLicenseStatusText)).getText().toString();
        assertTrue(status, status.startsWith("试用期剩余约"));

        activity.findViewById(R.id.payActivateButton).performClick();
        assertEquals("请输入激活码", ShadowToast.getTextOfLatestToast());
    }
}
