/*
 * Lets the user see their license state, buy a package and activate the app. On open it shows the
 * device code, then on a worker thread registers the device and fetches packages, coupons and the
 * first-order flag, and renders them on the main thread. Buying goes from confirmBuy (shows the
 * price) to createOrder (opens the returned payment URL and stores pendingOrderNo). onResume then
 * calls queryOrder, whose "paid" result saves the activation and reloads. renderPackages sets
 * firstOrder and bestCoupon, and the purchase methods read them later, so buying depends on a
 * finished load.
 */
package com.example.dingdingjumper;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class PaymentActivity extends AppCompatActivity {

    private TextView licenseStatusText, deviceCodeText, firstOrderHint, couponHint, contactText,
            activationCodeText, loadingText;
    private EditText referralInput, codeInput;
    private LinearLayout pkgContainer;
    private Button copyActivationButton;

    // 待查询订单号：用户从微信支付完返回本应用时，主动去服务器查支付结果
    private String pendingOrderNo = "";

    // 服务器返回的套餐列表
    private final List<JSONObject> packages = new ArrayList<>();
    /**
     * Taken from the server's first_order flag on each load; it enables the two 500-cent discounts
     * in confirmBuy and sending referral_code in createOrder.
     */
    private boolean firstOrder = false;
    /**
     * Coupon with the largest amount_cents from the last load, or null; it applies only when its
     * eligible_days is 0 or equals the package's days.
     */
    private JSONObject bestCoupon = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);

        licenseStatusText = findViewById(R.id.payLicenseStatusText);
        deviceCodeText = findViewById(R.id.payDeviceCodeText);
        firstOrderHint = findViewById(R.id.payFirstOrderHint);
        couponHint = findViewById(R.id.payCouponHint);
        contactText = findViewById(R.id.payContactText);
        activationCodeText = findViewById(R.id.payActivationCodeText);
        copyActivationButton = findViewById(R.id.payCopyActivationButton);
        referralInput = findViewById(R.id.payReferralInput);
        codeInput = findViewById(R.id.payCodeInput);
        pkgContainer = findViewById(R.id.payPkgContainer);
        loadingText = findViewById(R.id.payLoadingText);

        // The same displayed device code is offered as the referral code in the share text below.
        deviceCodeText.setText(LicenseManager.getDeviceCode(this));
        updateStatusLine();

        // 复制设备码
        findViewById(R.id.payCopyCodeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                copyText(deviceCodeText.getText().toString(), "设备码已复制");
            }
        });

        // 给朋友推荐：调起系统分享面板
        findViewById(R.id.payShareButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Whatever deviceCodeText holds at click time is what friends are told to enter as
                // a referral code.
                String text = "推荐你用「钉钉跳转器」，到点自动打开钉钉提醒打卡，再也不用担心忘记打卡。"
                        + "购买时填写我的推荐码 " + deviceCodeText.getText().toString() + "，你立减5元，我也得优惠券。";
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(Intent.createChooser(sendIntent, "分享给好友"));
            }
        });

        // 刷新：重新拉取套餐与状态
        findViewById(R.id.payRefreshButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateStatusLine();
                loadData();
            }
        });

        // 手动输入激活码
        findViewById(R.id.payActivateButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String code = codeInput.getText().toString().trim();
                if (code.isEmpty()) {
                    Toast.makeText(PaymentActivity.this, "请输入激活码", Toast.LENGTH_SHORT).show();
                    return;
                }
                // On success the input is cleared and the status line re-read from LicenseManager;
                // on failure the callback's message is shown unchanged.
                LicenseManager.activateWithServer(PaymentActivity.this, code, new LicenseManager.ActivateCallback() {
                    @Override
                    public void onResult(boolean ok, String message, String expiry, int days) {
                        if (ok) {
                            Toast.makeText(PaymentActivity.this, "激活成功！到期时间：" + expiry, Toast.LENGTH_LONG).show();
                            codeInput.setText("");
                            updateStatusLine();
                        } else {
                            Toast.makeText(PaymentActivity.this, message, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        });

        // 复制我的激活码
        copyActivationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String code = LicenseManager.getActivationCode(PaymentActivity.this);
                // An empty string means no activation code has been stored yet, i.e. no completed
                // purchase or activation on this device.
                if (code.isEmpty()) {
                    Toast.makeText(PaymentActivity.this, "还没有激活码，购买后自动生成", Toast.LENGTH_SHORT).show();
                } else {
                    copyText(code, "激活码已复制，请截图保存，换机时使用");
                }
            }
        });

        loadData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 有待确认订单时，从后台返回时立即查结果
        if (!pendingOrderNo.isEmpty()) {
            queryOrder(pendingOrderNo);
        } else {
            // Without a pending order, the license is refreshed in the background and the status
            // line redrawn once the refresh calls back.
            LicenseManager.refreshAsync(this, new Runnable() {
                @Override
                public void run() {
                    updateStatusLine();
                }
            });
        }
    }

    // ============ 拉取套餐 / 注册设备 ============
    private void loadData() {
        loadingText.setVisibility(View.VISIBLE);
        // Old rows are removed at once so stale buy buttons cannot be pressed while the new list
        // loads.
        pkgContainer.removeAllViews();
        new Thread(new Runnable() {
            @Override
            public void run() {
                String err = null;
                JSONObject pkgs = null;
                try {
                    String code = LicenseManager.getDeviceCode(PaymentActivity.this);
                    JSONObject reg = new JSONObject();
                    reg.put("device_code", code);
                    // Registration comes first; packages are requested only when the register
                    // response has ok set to true.
                    JSONObject r = Net.post("/api/register", reg);
                    if (!r.optBoolean("ok")) {
                        err = r.optString("error", "连接服务器失败");
                    } else {
                        // The device code is URL-encoded because it goes into a query string.
                        pkgs = Net.get("/api/packages?device_code=" + URLEncoder.encode(code, "UTF-8"));
                    }
                } catch (Exception e) {
                    // Any exception, including JSON or encoding errors, is reported as this single
                    // network message.
                    err = "网络错误：无法连接服务器，请检查网络后点「刷新」重试";
                }

                final String fErr = err;
                final JSONObject fPkgs = pkgs;
                // Views may only be touched on the main thread, so the result is posted to a
                // Handler on the main looper.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (fErr != null) {
                            loadingText.setVisibility(View.GONE);
                            Toast.makeText(PaymentActivity.this, fErr, Toast.LENGTH_LONG).show();
                        } else {
                            renderPackages(fPkgs);
                        }
                    }
                });
            }
        }).start();
    }

    private void renderPackages(JSONObject resp) {
        loadingText.setVisibility(View.GONE);
        packages.clear();
        JSONArray arr = resp.optJSONArray("packages");
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) packages.add(arr.optJSONObject(i));
        }

        pkgContainer.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this);
        for (final JSONObject pkg : packages) {
            View item = inflater.inflate(R.layout.item_package, pkgContainer, false);
            TextView nameText = item.findViewById(R.id.pkgNameText);
            TextView priceText = item.findViewById(R.id.pkgPriceText);
            Button buyBtn = item.findViewById(R.id.pkgBuyButton);

            nameText.setText(pkg.optString("name"));
            // Prices are integer cents; e.g. 1990 / 100.0 gives "¥19.90". Locale.CHINA keeps a dot
            // as the decimal separator.
            priceText.setText("¥" + String.format(Locale.CHINA, "%.2f", pkg.optInt("price_cents", 0) / 100.0));
            buyBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmBuy(pkg);
                }
            });
            pkgContainer.addView(item);
        }

        // Defaults to true when the flag is absent, so a response without it still shows the
        // first-order hint and referral field.
        firstOrder = resp.optBoolean("first_order", true);
        firstOrderHint.setVisibility(firstOrder ? View.VISIBLE : View.GONE);
        referralInput.setVisibility(firstOrder ? View.VISIBLE : View.GONE);

        // 选面额最大的优惠券
        bestCoupon = null;
        JSONArray coupons = resp.optJSONArray("coupons");
        if (coupons != null) {
            for (int i = 0; i < coupons.length(); i++) {
                JSONObject c = coupons.optJSONObject(i);
                if (c == null) continue;
                // Strict greater-than keeps the earlier coupon on ties; amounts 300, 500, 500
                // select the first 500-cent coupon.
                if (bestCoupon == null || c.optInt("amount_cents", 0) > bestCoupon.optInt("amount_cents", 0)) {
                    bestCoupon = c;
                }
            }
        }
        if (bestCoupon != null) {
            // eligible_days 0 means the coupon fits any package, so no restriction is added to the
            // hint.
            int eligibleDays = bestCoupon.optInt("eligible_days", 0);
            couponHint.setText("🎟️ 您有一张 " + String.format(Locale.CHINA, "%.2f", bestCoupon.optInt("amount_cents", 0) / 100.0)
                    + " 元优惠券" + (eligibleDays > 0 ? "（仅限" + eligibleDays + "天套餐）" : "")
                    + "，购买对应套餐时自动使用，" + bestCoupon.optString("valid_until", "") + " 前有效");
            couponHint.setVisibility(View.VISIBLE);
        } else {
            couponHint.setVisibility(View.GONE);
        }

        contactText.setText("客服：" + resp.optString("contact", ""));
        // Refreshes status and activation code after each successful load, since a load may follow
        // a purchase.
        updateStatusLine();
        showMyActivationCode();
    }

    private void updateStatusLine() {
        // Days are derived from the remaining milliseconds; the status code alone chooses which
        // message is shown.
        int status = LicenseManager.getStatus(this);
        long remaining = LicenseManager.getRemainingMs(this);
        // Integer division plus one rounds up by a day: 36 hours gives 1 + 1 = 2, 0 ms gives 1,
        // and exactly 48 hours gives 3.
        long days = remaining / (24L * 60 * 60 * 1000) + 1;
        // 按授权状态显示，其余状态为已到期
        if (status == LicenseManager.STATUS_TAMPERED) {
            licenseStatusText.setText("⚠️ 检测到系统时间被修改，请先把手机时间恢复为正确的网络时间");
        } else if (status == LicenseManager.STATUS_BANNED) {
            licenseStatusText.setText("⛔ 设备已被禁用，请联系客服");
        } else if (status == LicenseManager.STATUS_TRIAL) {
            licenseStatusText.setText("试用期剩余约 " + days + " 天，到期后需购买套餐继续使用");
        } else if (status == LicenseManager.STATUS_ACTIVE) {
            licenseStatusText.setText("✅ 已激活，剩余约 " + days + " 天");
        } else {
            // Any status other than the four checked above is shown as expired.
            licenseStatusText.setText("⏰ 已到期，请购买套餐继续使用");
        }
    }

    private void showMyActivationCode() {
        // Row and copy button are hidden together when no code is stored, and shown together
        // otherwise.
        String code = LicenseManager.getActivationCode(this);
        if (code.isEmpty()) {
            activationCodeText.setVisibility(View.GONE);
            copyActivationButton.setVisibility(View.GONE);
        } else {
            activationCodeText.setText("我的激活码：" + code + "（换机时使用，请截图保存）");
            activationCodeText.setVisibility(View.VISIBLE);
            copyActivationButton.setVisibility(View.VISIBLE);
        }
    }

    // ============ 购买流程 ============
    private void confirmBuy(final JSONObject pkg) {
        int price = pkg.optInt("price_cents", 0);
        int days = pkg.optInt("days", 0);
        // Read once when the dialog opens and passed to createOrder, so edits made while the
        // dialog is showing are not used.
        final String referral = referralInput.getText().toString().trim();

        // Both 500-cent discounts require a first order; the referral one also needs a non-empty
        // code.
        int firstdisc = firstOrder ? 500 : 0;
        int refdisc = (firstOrder && !referral.isEmpty()) ? 500 : 0;
        int coupondisc = 0;
        if (bestCoupon != null) {
            int limit = bestCoupon.optInt("eligible_days", 0);
            // Same eligibility rule createOrder uses, so the shown coupon discount matches whether
            // coupon_id is sent.
            if (limit == 0 || limit == days) {
                coupondisc = bestCoupon.optInt("amount_cents", 0);
            }
        }
        // Example: price 1990, first order with referral, eligible 300-cent coupon gives
        // 1990-500-500-300 = 690, shown as 6.90. If discounts exceed the price, e.g. 800-1300, the
        // floor of 1 cent shows 0.01. This figure is only displayed; the order request carries no
        // amount.
        int pay = Math.max(1, price - firstdisc - refdisc - coupondisc);

        StringBuilder sb = new StringBuilder();
        sb.append("套餐：").append(days).append("天\n");
        sb.append("原价：").append(String.format(Locale.CHINA, "%.2f", price / 100.0)).append(" 元\n");
        if (firstdisc > 0) sb.append("首单立减：-").append(String.format(Locale.CHINA, "%.2f", firstdisc / 100.0)).append(" 元\n");
        if (refdisc > 0) sb.append("推荐码优惠：-").append(String.format(Locale.CHINA, "%.2f", refdisc / 100.0)).append(" 元\n");
        if (coupondisc > 0) sb.append("优惠券：-").append(String.format(Locale.CHINA, "%.2f", coupondisc / 100.0)).append(" 元\n");
        sb.append("实付：").append(String.format(Locale.CHINA, "%.2f", pay / 100.0)).append(" 元\n\n");
        sb.append("点击「去支付」将打开微信完成付款，付款成功后自动激活。");

        // The positive button gets a null listener here and its real handler in OnShowListener,
        // because getButton only returns the button once the dialog is shown.
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("确认购买")
                .setMessage(sb.toString())
                .setPositiveButton("去支付", null)
                .setNegativeButton("取消", null)
                .create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // This handler replaces the dialog's default click handling, so it
                        // dismisses the dialog itself before starting the order.
                        dialog.dismiss();
                        createOrder(pkg, referral);
                    }
                });
            }
        });
        dialog.show();
    }

    private void createOrder(final JSONObject pkg, final String referralCode) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String err = null;
                String payUrl = null, orderNo = null;
                try {
                    JSONObject body = new JSONObject();
                    body.put("device_code", LicenseManager.getDeviceCode(PaymentActivity.this));
                    body.put("package_id", pkg.optInt("id"));
                    // The referral and coupon fields follow the same conditions confirmBuy used
                    // for the displayed price.
                    if (firstOrder && !referralCode.isEmpty()) body.put("referral_code", referralCode);
                    // firstOrder and bestCoupon are read from this worker thread with the values
                    // left by the last renderPackages.
                    if (bestCoupon != null) {
                        int limit = bestCoupon.optInt("eligible_days", 0);
                        int days = pkg.optInt("days", 0);
                        if (limit == 0 || limit == days) {
                            body.put("coupon_id", bestCoupon.optInt("id"));
                        }
                    }
                    JSONObject r = Net.post("/api/order/create", body);
                    if (!r.optBoolean("ok")) {
                        err = r.optString("error", "创建订单失败");
                    } else {
                        // optString yields an empty string for a missing key, so a response
                        // without h5_url still reaches the launch below.
                        payUrl = r.optString("h5_url");
                        orderNo = r.optString("order_no");
                    }
                } catch (Exception e) {
                    err = "网络错误：创建订单失败，请检查网络";
                }

                final String fErr = err;
                final String fUrl = payUrl;
                final String fNo = orderNo;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (fErr != null) {
                            Toast.makeText(PaymentActivity.this, fErr, Toast.LENGTH_LONG).show();
                        } else {
                            // Set before launching so onResume, which runs when the user comes
                            // back from the payment page, queries this order.
                            pendingOrderNo = fNo;
                            // 在浏览器中打开支付页，由用户完成付款
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(fUrl));
                            try {
                                // startActivity throws when no app can handle the VIEW intent;
                                // that path clears pendingOrderNo so no order is queried.
                                startActivity(intent);
                                Toast.makeText(PaymentActivity.this,
                                        "支付完成后请返回本应用，将自动激活", Toast.LENGTH_LONG).show();
                            } catch (Exception e) {
                                Toast.makeText(PaymentActivity.this, "无法打开浏览器，请稍后重试", Toast.LENGTH_LONG).show();
                                // Clearing it means the next onResume does a license refresh
                                // instead of querying an order that was never paid.
                                pendingOrderNo = "";
                            }
                        }
                    }
                });
            }
        }).start();
    }

    // 主动查询订单支付状态
    private void queryOrder(final String orderNo) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String err = null, status = "", expiry = "", code = "";
                int days = 0;
                try {
                    String dev = LicenseManager.getDeviceCode(PaymentActivity.this);
                    // Only the device code is URL-encoded here; the order number goes into the
                    // query as received.
                    JSONObject r = Net.get("/api/order/query?order_no=" + orderNo
                            + "&device_code=" + URLEncoder.encode(dev, "UTF-8"));
                    if (!r.optBoolean("ok")) {
                        err = r.optString("error", "查询订单失败");
                    } else {
                        status = r.optString("status");
                        expiry = r.optString("license_expiry", "");
                        days = r.optInt("days", 0);
                        code = r.optString("activation_code", "");
                    }
                } catch (Exception e) {
                    err = "网络错误：查询订单失败";
                }

                final String fErr = err, fStatus = status, fExpiry = expiry, fCode = code;
                final int fDays = days;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Errors leave pendingOrderNo set, so the next resume or refresh queries
                        // the same order again.
                        if (fErr != null) {
                            Toast.makeText(PaymentActivity.this, fErr + "，可点「刷新」重试", Toast.LENGTH_LONG).show();
                            return;
                        }
                        // Only "paid" and "pending" are handled; any other status does nothing and
                        // keeps pendingOrderNo, so the order is queried again on the next resume.
                        if ("paid".equals(fStatus)) {
                            pendingOrderNo = "";
                            // The activation is saved first because updateStatusLine and
                            // showMyActivationCode read their values from LicenseManager.
                            LicenseManager.saveActivation(PaymentActivity.this, fExpiry, fDays, fCode);
                            updateStatusLine();
                            showMyActivationCode();
                            showPaySuccessDialog(fExpiry, fCode);
                            // Reload so first_order and the coupon list reflect the completed
                            // order before another purchase.
                            loadData();
                        } else if ("pending".equals(fStatus)) {
                            Toast.makeText(PaymentActivity.this, "订单还未支付，请先完成付款", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * The copy button copies the code passed in, not the one stored in LicenseManager.
     */
    private void showPaySuccessDialog(String expiry, final String code) {
        String msg = "✅ 购买成功，已自动激活！\n\n到期时间：" + expiry
                + "\n\n激活码：" + code + "\n\n请截图保存激活码，换手机时输入此码即可继续使用。";
        new AlertDialog.Builder(this)
                .setTitle("激活成功")
                .setMessage(msg)
                .setPositiveButton("复制激活码", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        copyText(code, "激活码已复制，请截图保存");
                    }
                })
                .setNegativeButton("关闭", null)
                .show();
    }

    /**
     * Places text on the clipboard as a plain-text clip labelled "text" and confirms with a short
     * toast.
     */
    private void copyText(String text, String toast) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
        Toast.makeText(this, toast, Toast.LENGTH_SHORT).show();
    }
}
