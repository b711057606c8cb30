/*
 * Keeps the app's license state in private SharedPreferences, fed by a server keyed on a device
 * code derived from the Android ID. syncNow asks the server for status and registers the device
 * when that fails, and applyServerData caches the status, ban flag and expiry times.
 * activateWithServer and saveActivation write an active license into the same cache. getStatus
 * decides from that cache after a clock-rollback check and, when the device is unregistered or the
 * cache is older than 48 hours, a sync on the calling thread. Network work in refreshAsync and
 * activateWithServer runs on a new thread and reports back on the main looper.
 */
package com.example.dingdingjumper;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;

public class LicenseManager {
    private static final String TAG = "LicenseManager";
    private static final String PREF_NAME = "DingDingJumperPrefs";
    /**
     * Appended after a "|" to the Android ID before hashing, so the device code is not the raw ID.
     */
    private static final String DEVICE_SALT = "24a274a5299f15fc77b450b9bb3c9210";

    // 本地缓存的key
    private static final String PREF_REGISTERED = "licenseRegistered";
    private static final String PREF_STATUS = "licenseStatus";
    private static final String PREF_TRIAL_EXPIRY = "licenseTrialExpiry";
    private static final String PREF_LICENSE_EXPIRY = "licenseExpiry";
    private static final String PREF_ACTIVATED_DAYS = "licenseActivatedDays";
    private static final String PREF_FIRST_ORDER = "licenseFirstOrder";
    private static final String PREF_BANNED = "licenseBanned";
    private static final String PREF_LAST_SYNC = "licenseLastSync";
    private static final String PREF_MAX_WALL_TIME = "licenseMaxWallTime";  // 防回拨
    private static final String PREF_ACTIVATION_CODE = "licenseActivationCode";

    // 离线容忍期：超过此时间没联网 → 视为过期
    private static final long GRACE_MS = 48L * 60 * 60 * 1000;  // 48小时
    // 时钟回拨容忍阈值：小于此值认为是正常误差
    private static final long CLOCK_TOLERANCE_MS = 2 * 60 * 1000; // 2分钟

    // 状态常量
    public static final int STATUS_TRIAL = 0;
    public static final int STATUS_ACTIVE = 1;
    public static final int STATUS_EXPIRED = 2;
    public static final int STATUS_TAMPERED = 3;
    public static final int STATUS_BANNED = 4;

    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    // ---------- 设备码生成 ----------
    private static byte[] deviceHash(Context ctx) {
        // Hashes "androidId|salt" with SHA-256 and keeps the first 8 bytes, which gives 16 hex
        // digits for getDeviceCode. A missing or empty ID is replaced by "unknown", so every such
        // device shares one code. If hashing throws, an 8-byte array left at zero is returned
        // instead of null.
        try {
            String androidId = Settings.Secure.getString(
                    ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (androidId == null || androidId.isEmpty()) androidId = "unknown";
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] full = md.digest((androidId + "|" + DEVICE_SALT)
                    .getBytes(StandardCharsets.UTF_8));
            return Arrays.copyOfRange(full, 0, 8);
        } catch (Exception e) {
            Log.e(TAG, "计算设备哈希失败", e);
            return new byte[8];
        }
    }

    public static String getDeviceCode(Context ctx) {
        // Needs exactly 16 hex characters, which the 8-byte hash always gives; for example, hex
        // 0123456789abcdef becomes DDJ-0123-4567-89ab-cdef.
        String hex = bytesToHex(deviceHash(ctx));
        return "DDJ-" + hex.substring(0, 4) + "-" + hex.substring(4, 8) + "-"
                + hex.substring(8, 12) + "-" + hex.substring(12, 16);
    }

    // ---------- 与服务器同步（后台调用，不阻塞UI）----------
    public static synchronized boolean syncNow(Context ctx) {
        // The method is synchronized so concurrent callers such as getStatus and refreshAsync
        // cannot register or write the cache at the same time. An exception before applyServerData
        // returns false with no cache write.
        try {
            String code = getDeviceCode(ctx);
            // 先尝试查状态
            JSONObject resp = Net.get("/api/status?device_code=" + URLEncoder.encode(code, "UTF-8"));
            // optBoolean reads a missing "ok" as false, so any reply without ok:true falls through
            // to registration.
            if (!resp.optBoolean("ok")) {
                // 可能是新设备，尝试注册
                JSONObject body = new JSONObject();
                body.put("device_code", code);
                resp = Net.post("/api/register", body);
            }
            if (!resp.optBoolean("ok")) {
                Log.w(TAG, "服务器返回失败");
                return false;
            }

            // Only a reply with ok:true reaches the cache. A failed sync keeps the old last-sync
            // time, so getStatus's 48-hour window keeps running.
            applyServerData(ctx, resp);
            return true;
        } catch (Exception e) {
            Log.w(TAG, "与服务器同步失败（可能没网）", e);
            return false;
        }
    }

    private static void applyServerData(Context ctx, JSONObject data) {
        SharedPreferences p = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = p.edit();
        // A missing status counts as "expired", and only the exact string "banned" sets the ban
        // flag. Registration is marked true here, so the first successful sync ends the
        // provisional trial in getStatus.
        String status = data.optString("status", "expired");
        ed.putBoolean(PREF_REGISTERED, true)
          .putString(PREF_STATUS, status)
          .putBoolean(PREF_BANNED, "banned".equals(status))
          .putBoolean(PREF_FIRST_ORDER, data.optBoolean("first_order", true))
          .putLong(PREF_LAST_SYNC, System.currentTimeMillis());

        // 解析到期时间（服务器返回字符串）
        long trialExpiry = parseTime(data.optString("trial_expiry", ""));
        long licenseExpiry = parseTime(data.optString("license_expiry", ""));
        // An absent or unparseable trial expiry keeps the previously cached one. An absent license
        // expiry is removed instead, so getStatus falls back to the trial date.
        if (trialExpiry > 0) ed.putLong(PREF_TRIAL_EXPIRY, trialExpiry);
        if (licenseExpiry > 0) ed.putLong(PREF_LICENSE_EXPIRY, licenseExpiry);
        else ed.remove(PREF_LICENSE_EXPIRY);
        // apply updates the in-memory preferences at once and writes to disk later, so getStatus
        // sees the new values as soon as syncNow returns.
        ed.apply();
    }

    private static long parseTime(String s) {
        // Returns 0 for empty or unparseable text, and callers treat 0 as "no date". The text is
        // read in the device's default time zone.
        if (s == null || s.isEmpty()) return 0;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
            return sdf.parse(s).getTime();
        } catch (Exception e) {
            return 0;
        }
    }

    // ---------- 时间验证 ----------
    public static int getStatus(Context ctx) {
        // The checks run in a fixed order and the first match wins: clock rollback, provisional
        // trial before registration, offline for more than 48 hours, ban, then license expiry
        // before trial expiry. The sync in step 2 runs on the calling thread, so this call can
        // wait on the network.
        SharedPreferences p = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();

        // 1. 防回拨检查：记录历史最大系统时间
        long maxWall = p.getLong(PREF_MAX_WALL_TIME, 0);
        // Allows two minutes of backward drift. With a recorded maximum of 10:00:00, a clock
        // reading 9:58:30 passes but 9:57:59 returns TAMPERED. Returning here skips the sync, so
        // no sync is attempted while the clock stays behind.
        if (maxWall > 0 && now < maxWall - CLOCK_TOLERANCE_MS) {
            Log.w(TAG, "检测到系统时间回拨: now=" + now + ", maxWall=" + maxWall);
            return STATUS_TAMPERED;
        }
        // The maximum only moves forward, so a later rollback is measured against the latest time
        // ever seen.
        if (now > maxWall) {
            p.edit().putLong(PREF_MAX_WALL_TIME, now).apply();
        }

        // 2. 联网校验时间（用服务器时间）
        long lastSync = p.getLong(PREF_LAST_SYNC, 0);
        // 每48小时若有网络就重新同步一次
        if (!p.getBoolean(PREF_REGISTERED, false) || (now - lastSync) > GRACE_MS) {
            // 尝试同步（同步会更新到期时间等，但如果完全没网会很快失败）
            syncNow(ctx);
        }

        // 3. 用缓存判定
        if (!p.getBoolean(PREF_REGISTERED, false)) {
            return STATUS_TRIAL;  // 临时，首次联网成功后会显示真实状态
        }

        // 4. 离线超期检查：上次同步超过GRACE_MS → 视为过期
        long sinceSync = now - p.getLong(PREF_LAST_SYNC, 0);
        if (sinceSync > GRACE_MS) {
            return STATUS_EXPIRED;
        }

        // 5. 检查是否被封禁
        if (p.getBoolean(PREF_BANNED, false)) return STATUS_BANNED;

        // 6. 检查到期时间
        long licenseExpiry = p.getLong(PREF_LICENSE_EXPIRY, 0);
        // A license expiry outranks the trial expiry. A stored 0, written when an activation date
        // fails to parse, counts as absent.
        if (licenseExpiry > 0) {
            return now < licenseExpiry ? STATUS_ACTIVE : STATUS_EXPIRED;
        }
        long trialExpiry = p.getLong(PREF_TRIAL_EXPIRY, 0);
        if (trialExpiry > 0) {
            return now < trialExpiry ? STATUS_TRIAL : STATUS_EXPIRED;
        }
        return STATUS_TRIAL;  // 没有任何到期时间
    }

    public static boolean isUnlocked(Context ctx) {
        int s = getStatus(ctx);
        // TAMPERED, EXPIRED and BANNED all lock. An unregistered device stays unlocked as a
        // provisional trial.
        return s == STATUS_TRIAL || s == STATUS_ACTIVE;
    }

    public static long getRemainingMs(Context ctx) {
        // Reads only the cached dates, using the same license-before-trial priority as getStatus,
        // with no sync or tamper check. Past dates are clamped to 0, and 0 is also returned when
        // no date is cached.
        SharedPreferences p = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        long licenseExpiry = p.getLong(PREF_LICENSE_EXPIRY, 0);
        if (licenseExpiry > 0) return Math.max(0, licenseExpiry - now);
        long trialExpiry = p.getLong(PREF_TRIAL_EXPIRY, 0);
        if (trialExpiry > 0) return Math.max(0, trialExpiry - now);
        return 0;
    }

    public static int getActivatedDays(Context ctx) {
        // Defaults to 0. Only activateWithServer and saveActivation write this key; sync never
        // does.
        return ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getInt(PREF_ACTIVATED_DAYS, 0);
    }

    public static boolean isFirstOrder(Context ctx) {
        // Defaults to true until a sync reports otherwise or saveActivation clears it.
        return ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getBoolean(PREF_FIRST_ORDER, true);
    }

    public static String getActivationCode(Context ctx) {
        // Empty until saveActivation stores a non-empty code; activateWithServer does not store
        // it.
        return ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getString(PREF_ACTIVATION_CODE, "");
    }

    // ---------- 后台刷新（UI调用前）----------
    public static void refreshAsync(Context ctx, Runnable onDone) {
        // Syncs on a new thread, then posts onDone to the main looper whether or not the sync
        // succeeded, so onDone has to read the state itself.
        new Thread(new Runnable() {
            public void run() {
                syncNow(ctx);
                if (onDone != null) {
                    new Handler(Looper.getMainLooper()).post(onDone);
                }
            }
        }).start();
    }

    // ---------- 激活：调用服务器 ----------
    public interface ActivateCallback {
        /**
         * Delivered on the main thread. msg holds the server's "error" text or the network-error
         * message, and expiryStr holds the raw license_expiry string.
         */
        void onResult(boolean ok, String msg, String expiryStr, int days);
    }

    /**
     * Posts the device code and activation code on a new thread. On ok it caches the license the
     * way saveActivation does, but leaves the first-order flag and the stored activation code
     * unchanged.
     */
    public static void activateWithServer(final Context ctx, final String code,
                                          final ActivateCallback cb) {
        new Thread(new Runnable() {
            public void run() {
                boolean ok = false;
                String msg = "";
                String expiry = "";
                int days = 0;
                try {
                    JSONObject body = new JSONObject();
                    body.put("device_code", getDeviceCode(ctx));
                    body.put("code", code);
                    JSONObject resp = Net.post("/api/activate", body);
                    ok = resp.optBoolean("ok");
                    msg = resp.optString("error", "");
                    expiry = resp.optString("license_expiry", "");
                    days = resp.optInt("days", 0);
                    if (ok) {
                        // 服务端成功，更新本地
                        SharedPreferences p = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
                        p.edit()
                                .putLong(PREF_LICENSE_EXPIRY, parseTime(expiry))
                                .putInt(PREF_ACTIVATED_DAYS, days)
                                .putString(PREF_STATUS, "active")
                                .putBoolean(PREF_BANNED, false)
                                .putLong(PREF_LAST_SYNC, System.currentTimeMillis())
                                .apply();
                    }
                } catch (Exception e) {
                    msg = "网络错误，请检查网络后重试";
                }
                // Final copies let the main-thread Runnable capture the results, so the callback
                // runs after both success and an exception.
                final boolean fOk = ok;
                final String fMsg = msg;
                final String fExpiry = expiry;
                final int fDays = days;
                if (cb != null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            cb.onResult(fOk, fMsg, fExpiry, fDays);
                        }
                    });
                }
            }
        }).start();
    }

    public static void saveActivation(Context ctx, String licenseExpiryStr, int days, String activationCode) {
        SharedPreferences p = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Clears the ban flag and stamps a fresh sync time, so getStatus returns ACTIVE until the
        // parsed expiry passes or until 48 hours go by without a sync.
        SharedPreferences.Editor ed = p.edit()
                .putLong(PREF_LICENSE_EXPIRY, parseTime(licenseExpiryStr))
                .putInt(PREF_ACTIVATED_DAYS, days)
                .putString(PREF_STATUS, "active")
                .putBoolean(PREF_BANNED, false)
                .putBoolean(PREF_FIRST_ORDER, false)
                .putLong(PREF_LAST_SYNC, System.currentTimeMillis());
        // A null or empty code keeps any previously stored activation code.
        if (activationCode != null && !activationCode.isEmpty()) {
            ed.putString(PREF_ACTIVATION_CODE, activationCode);
        }
        ed.apply();
    }

    private static String bytesToHex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        // %02x prints each byte as two lower-case hex digits, negative bytes included (for
        // example, -1 becomes "ff"), so 8 bytes give 16 characters.
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }
}
