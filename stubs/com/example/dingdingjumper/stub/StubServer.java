/*
 * 授权与订单服务器的替身（stand-in），只供本机运行和测试使用。
 * 作为授权服务器它一律拒绝：注册不给试用期，状态永远是 expired，任何激活码都无效。
 * 作为支付服务它不收款：订单创建后一直是 pending，它自己从不把订单改成已支付。
 * 套餐、优惠券和客服来自 stubs/catalog.json。
 */
package com.example.dingdingjumper.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public class StubServer {
    private final HttpServer server;
    private final JSONObject catalog;
    // 已注册的设备码
    private final Set<String> devices = ConcurrentHashMap.newKeySet();
    // 替身启动时间：试用期当作那时已结束，早于应用判定时取的当前时间
    private final String started = now();
    // 订单号 → 订单（原样返回给查询）
    public final Map<String, JSONObject> orders = new ConcurrentHashMap<>();
    private final AtomicInteger orderSeq = new AtomicInteger();

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        StubServer s = start(port);
        System.out.println("替身服务器已启动：http://127.0.0.1:" + s.port());
    }

    public static StubServer start(int port) throws Exception {
        return new StubServer(port);
    }

    private StubServer(int port) throws Exception {
        catalog = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs", "catalog.json")),
                StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) {
                try {
                    route(ex);
                } catch (Exception e) {
                    send(ex, 500, "application/json; charset=utf-8", "{\"ok\":false,\"error\":\"服务器错误\"}");
                }
            }
        });
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void route(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        JSONObject body = "POST".equals(ex.getRequestMethod()) ? readJson(ex) : new JSONObject();
        JSONObject r;
        if (path.equals("/api/register")) {
            String code = body.optString("device_code", "");
            if (code.isEmpty()) {
                r = error("缺少设备码");
            } else {
                devices.add(code);
                r = status(code);
            }
        } else if (path.equals("/api/status")) {
            String code = q.getOrDefault("device_code", "");
            r = devices.contains(code) ? status(code) : error("设备未注册");
        } else if (path.equals("/api/activate")) {
            r = error("激活码无效");
        } else if (path.equals("/api/packages")) {
            r = new JSONObject()
                    .put("ok", true)
                    .put("packages", catalog.getJSONArray("packages"))
                    .put("coupons", catalog.getJSONArray("coupons"))
                    .put("contact", catalog.optString("contact"))
                    .put("first_order", !hasPaidOrder(q.getOrDefault("device_code", "")));
        } else if (path.equals("/api/order/create")) {
            r = createOrder(body);
        } else if (path.equals("/api/order/query")) {
            JSONObject order = orders.get(q.getOrDefault("order_no", ""));
            if (order == null || !order.optString("device_code").equals(q.get("device_code"))) {
                r = error("订单不存在");
            } else {
                r = new JSONObject(order.toString()).put("ok", true);
            }
        } else if (path.startsWith("/pay/")) {
            send(ex, 200, "text/html; charset=utf-8", "<html><body><p>替身服务器：此页不收款，订单保持未支付。</p></body></html>");
            return;
        } else {
            send(ex, 404, "application/json; charset=utf-8", error("接口不存在").toString());
            return;
        }
        send(ex, r.optBoolean("ok") ? 200 : 400, "application/json; charset=utf-8", r.toString());
    }

    // 一律拒绝：无试用、无授权
    private JSONObject status(String code) throws Exception {
        return new JSONObject()
                .put("ok", true)
                .put("status", "expired")
                .put("trial_expiry", started)
                .put("first_order", !hasPaidOrder(code));
    }

    private JSONObject createOrder(JSONObject body) throws Exception {
        String device = body.optString("device_code", "");
        JSONObject pkg = null;
        JSONArray pkgs = catalog.getJSONArray("packages");
        for (int i = 0; i < pkgs.length(); i++) {
            if (pkgs.getJSONObject(i).getInt("id") == body.optInt("package_id", -1)) {
                pkg = pkgs.getJSONObject(i);
            }
        }
        if (device.isEmpty() || pkg == null) {
            return error("套餐不存在");
        }
        String orderNo = "STUB" + System.currentTimeMillis() + "-" + orderSeq.incrementAndGet();
        JSONObject order = new JSONObject()
                .put("order_no", orderNo)
                .put("device_code", device)
                .put("package_id", pkg.getInt("id"))
                .put("days", pkg.getInt("days"))
                .put("referral_code", body.optString("referral_code", ""))
                .put("coupon_id", body.optInt("coupon_id", 0))
                .put("status", "pending");
        orders.put(orderNo, order);
        return new JSONObject()
                .put("ok", true)
                .put("order_no", orderNo)
                .put("h5_url", "http://127.0.0.1:" + port() + "/pay/" + orderNo);
    }

    private boolean hasPaidOrder(String device) {
        for (JSONObject o : orders.values()) {
            if (o.optString("device_code").equals(device) && "paid".equals(o.optString("status"))) {
                return true;
            }
        }
        return false;
    }

    private static JSONObject error(String msg) throws Exception {
        return new JSONObject().put("ok", false).put("error", msg);
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
    }

    private static Map<String, String> query(String raw) throws Exception {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return q;
    }

    private static JSONObject readJson(HttpExchange ex) throws Exception {
        String s = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        return s.isEmpty() ? new JSONObject() : new JSONObject(s);
    }

    private static void send(HttpExchange ex, int code, String type, String text) {
        try {
            byte[] data = text.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(code, data.length);
            OutputStream out = ex.getResponseBody();
            out.write(data);
            out.close();
        } catch (Exception e) {
            ex.close();
        }
    }
}
