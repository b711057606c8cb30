package com.example.dingdingjumper;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.example.dingdingjumper.stub.StubServer;

import java.net.ServerSocket;

/** 测试共用：服务器地址、等待后台线程 */
final class TestSupport {
    private TestSupport() {
    }

    /** 把 Net 指向本机一个已关闭的端口：连不上服务器 */
    static void pointNetAtClosedPort() throws Exception {
        ServerSocket s = new ServerSocket(0);
        int port = s.getLocalPort();
        s.close();
        Net.baseUrl = "http://127.0.0.1:" + port;
    }

    /** 在空闲端口启动替身服务器，并把 Net 指向它 */
    static StubServer startStub() throws Exception {
        StubServer stub = StubServer.start(0);
        Net.baseUrl = "http://127.0.0.1:" + stub.port();
        return stub;
    }

    /** 等应用的后台线程结束，再运行主线程消息，直到都做完 */
    static void finishWork() throws Exception {
        boolean busy = true;
        while (busy) {
            busy = false;
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (t.isAlive() && t.getName().matches("Thread-\\d+")) {
                    t.join(10000);
                    busy = true;
                }
            }
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).idle();
                busy = true;
            }
        }
    }
}
