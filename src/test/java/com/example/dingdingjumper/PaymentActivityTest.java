package com.example.dingdingjumper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.example.dingdingjumper.stub.StubServer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PaymentActivityTest {
    private StubServer stub;

    @Before
    public void setUp() throws Exception {
        TestSupport.pointNetAtClosedPort();
    }

    @After
    public void tearDown() throws Exception {
        // 不让后台线程的消息留到下一个测试
        TestSupport.finishWork();
        if (stub != null) stub.stop();
    }

    private static String text(PaymentActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String clipboard(Context ctx) {
        ClipboardManager cm = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        return cm.getPrimaryClip().getItemAt(0).getText().toString();
    }

    /** 点第 row 行的购买，返回已显示的确认对话框 */
    private static AlertDialog buy(PaymentActivity a, int row) throws Exception {
        LinearLayout rows = a.findViewById(R.id.payPkgContainer);
        rows.getChildAt(row).findViewById(R.id.pkgBuyButton).performClick();
        TestSupport.finishWork();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(Dialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void showsDeviceCodeAndStatusAndAsksForCode() {
        PaymentActivity activity = Robolectric.buildActivity(PaymentActivity.class).setup().get();
        String code = text(activity, R.id.payDeviceCodeText);
        assertTrue(code, code.matches("DDJ-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}"));
        String status = text(activity, R.id.payLicenseStatusText);
        assertTrue(status, status.startsWith("试用期剩余约"));

        activity.findViewById(R.id.payActivateButton).performClick();
        assertEquals("请输入激活码", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void copiesDeviceCodeAndSharesReferral() {
        PaymentActivity activity = Robolectric.buildActivity(PaymentActivity.class).setup().get();
        String code = text(activity, R.id.payDeviceCodeText);
        activity.findViewById(R.id.payCopyCodeButton).performClick();
        assertEquals(code, clipboard(activity));

        activity.findViewById(R.id.payShareButton).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("推荐码 " + code));
    }

    @Test
    public void showsPackagesFromServer() throws Exception {
        stub = TestSupport.startStub();
        PaymentActivity activity = Robolectric.buildActivity(PaymentActivity.class).setup().get();
        TestSupport.finishWork();

        LinearLayout rows = activity.findViewById(R.id.payPkgContainer);
        assertEquals(3, rows.getChildCount());
        View year = rows.getChildAt(2);
        assertEquals("年卡", ((TextView) year.findViewById(R.id.pkgNameText)).getText().toString());
        assertEquals("¥69.90", ((TextView) year.findViewById(R.id.pkgPriceText)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.payFirstOrderHint).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.payReferralInput).getVisibility());
        // 两张券取面额大的那张（3元，仅限90天）
        assertTrue(text(activity, R.id.payCouponHint).contains("3.00 元优惠券（仅限90天套餐）"));
        assertEquals("客服：微信 ddj-kefu（替身服务器）", text(activity, R.id.payContactText));
        assertEquals(View.GONE, activity.findViewById(R.id.payLoadingText).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.payActivationCodeText).getVisibility());
    }

    @Test
    public void serverUnreachableShowsNetworkErrorAndNoPackages() throws Exception {
        PaymentActivity activity = Robolectric.buildActivity(PaymentActivity.class).setup().get();
        TestSupport.finishWork();
        assertEquals("网络错误：无法连接服务器，请检查网络后点「刷新」重试", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((LinearLayout) activity.findViewById(R.id.payPkgContainer)).getChildCount());
    }

    @Test
    public void buyShowsTotalsAndActivatesOnceOrderIsPaid() throws Exception {
        stub = TestSupport.startStub();
        ActivityController<PaymentActivity> controller = Robolectric.buildActivity(PaymentActivity.class).setup();
        PaymentActivity activity = controller.get();
        TestSupport.finishWork();

        // 月卡 9.90：券不适用，首单 -5、推荐码 -5，实付最低 0.01
        ((EditText) activity.findViewById(R.id.payReferralInput)).setText("DDJ-aaaa-bbbb-cccc-dddd");
        AlertDialog dialog = buy(activity, 0);
        String msg = message(dialog);
        assertTrue(msg, msg.contains("首单立减：-5.00 元\n推荐码优惠：-5.00 元\n实付：0.01 元"));
        dialog.dismiss();

        // 季卡 24.90，无推荐码：首单 -5、券 -3
        ((EditText) activity.findViewById(R.id.payReferralInput)).setText("");
        dialog = buy(activity, 1);
        msg = message(dialog);
        assertTrue(msg, msg.contains("首单立减：-5.00 元\n优惠券：-3.00 元\n实付：16.90 元"));
        assertFalse(msg.contains("推荐码优惠"));

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.finishWork();
        assertEquals(1, stub.orders.size());
        JSONObject order = stub.orders.values().iterator().next();
        assertEquals(11, order.getInt("coupon_id"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getDataString().endsWith("/pay/" + order.getString("order_no")));

        // 返回应用：替身服务器从不收款，订单仍未支付
        controller.pause().resume();
        TestSupport.finishWork();
        assertEquals("订单还未支付，请先完成付款", ShadowToast.getTextOfLatestToast());

        // 只有测试代码把订单设为已支付
        String expiry = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
                .format(new Date(System.currentTimeMillis() + 90L * 24 * 60 * 60 * 1000));
        order.put("status", "paid").put("license_expiry", expiry).put("days", 90)
                .put("activation_code", "ACT-TEST-0001");
        controller.pause().resume();
        TestSupport.finishWork();
        assertTrue(text(activity, R.id.payLicenseStatusText).startsWith("✅ 已激活"));
        assertTrue(text(activity, R.id.payActivationCodeText).startsWith("我的激活码：ACT-TEST-0001"));
        AlertDialog success = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(message(success).contains("激活码：ACT-TEST-0001"));
        success.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.finishWork();
        assertEquals("ACT-TEST-0001", clipboard(activity));
        // 已付订单后不再是首单
        assertEquals(View.GONE, activity.findViewById(R.id.payFirstOrderHint).getVisibility());
    }

    @Test
    public void typedActivationCodeIsRefused() throws Exception {
        stub = TestSupport.startStub();
        PaymentActivity activity = Robolectric.buildActivity(PaymentActivity.class).setup().get();
        TestSupport.finishWork();
        ((EditText) activity.findViewById(R.id.payCodeInput)).setText("ANY-CODE");
        activity.findViewById(R.id.payActivateButton).performClick();
        TestSupport.finishWork();
        assertEquals("激活码无效", ShadowToast.getTextOfLatestToast());
        assertTrue(text(activity, R.id.payLicenseStatusText).startsWith("⏰ 已到期"));
    }
}
