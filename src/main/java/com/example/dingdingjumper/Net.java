package com.example.dingdingjumper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * 与授权服务器通信：发送 JSON，返回 JSON。网络失败或返回非 JSON 时抛出异常。
 */
public class Net {
    // 服务器地址（默认指向本机的服务器替身）
    public static String baseUrl = "http://127.0.0.1:8080";

    private static final int TIMEOUT_MS = 5000;

    public static JSONObject get(String path) throws Exception {
        return request("GET", path, null);
    }

    public static JSONObject post(String path, JSONObject body) throws Exception {
        return request("POST", path, body);
    }

    private static JSONObject request(String method, String path, JSONObject body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(baseUrl + path).openConnection();
        try {
            conn.setRequestMethod(method);
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestProperty("Accept", "application/json");
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream out = conn.getOutputStream();
                try {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                } finally {
                    out.close();
                }
            }
            int code = conn.getResponseCode();
            // 出错状态也读取返回体，让服务器的 error 能显示给用户
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            if (in == null) {
                throw new IOException("服务器无返回内容: HTTP " + code);
            }
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            try {
                byte[] b = new byte[4096];
                int n;
                while ((n = in.read(b)) != -1) {
                    buf.write(b, 0, n);
                }
            } finally {
                in.close();
            }
            return new JSONObject(new String(buf.toByteArray(), StandardCharsets.UTF_8));
        } finally {
            conn.disconnect();
        }
    }
}
