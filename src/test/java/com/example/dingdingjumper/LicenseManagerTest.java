package com.example.dingdingjumper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;

import com.example.dingdingjumper.stub.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LicenseManagerTest {
    private static final long HOUR_MS = 60L * 60 * 1000;
    private Context ctx;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        prefs = ctx.getSharedPreferences("DingDingJumperPrefs", Context.MODE_PRIVATE);
        TestSupport.pointNetAtClosedPort();
    }

    @Test
    public void newDeviceRegistersWithStandInAndIsExpired() throws Exception {
        StubServer stub = TestSupport.startStub();
        try {
            assertEquals(LicenseManager.STATUS_EXPIRED, LicenseManager.getStatus(ctx));
            assertFalse(LicenseManager.isUnlocked(ctx));
        } finally {
            stub.stop();
        }
    }

    @Test
    public void offlineRules() {
        long now = System.currentTimeMillis();
        // 新设备连不上服务器：临时试用
        assertEquals(LicenseManager.STATUS_TRIAL, LicenseManager.getStatus(ctx));

        // 系统时间比记录的最大时间早 2 分钟以上：篡改
        prefs.edit().clear().putLong("licenseMaxWallTime", now + 10 * 60 * 1000).commit();
        assertEquals(LicenseManager.STATUS_TAMPERED, LicenseManager.getStatus(ctx));

        // 上次同步超过 48 小时且服务器不在：过期
        prefs.edit().clear().putBoolean("licenseRegistered", true)
                .putLong("licenseLastSync", now - 49 * HOUR_MS).commit();
        assertEquals(LicenseManager.STATUS_EXPIRED, LicenseManager.getStatus(ctx));

        // 被封禁
        prefs.edit().clear().putBoolean("licenseRegistered", true)
                .putLong("licenseLastSync", now).putBoolean("licenseBanned", true).commit();
        assertEquals(LicenseManager.STATUS_BANNED, LicenseManager.getStatus(ctx));
    }
}
