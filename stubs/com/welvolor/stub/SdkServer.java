// Stand-in for the SDK maker's server (the sign-in and billing service behind UserPhone, UserApi and
// PayPhone). A plain in-memory HTTP server on 127.0.0.1: every request is answered with HTTP 200 and
// one JSON object {"code": 200, "msg": "...", "data": ...} (code 200 is success), except the pages
// (the pay page, which takes no payment, the user center and the agreement pages) that are tiny HTML,
// and the floating menu's icons and the login cover's picture, plain PNGs. Paths are matched by suffix, so any base path works.
package com.welvolor.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class SdkServer {

    public static final int COVER_SIZE = 240; // 登录封面图的边长

    private static SdkServer running;

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final int port;
    private final Random random = new Random();
    private final Map<String, Account> accounts = new HashMap<>(); // 账号名 -> 账号
    private final Map<String, Account> users = new HashMap<>(); // userId -> 账号
    private final Map<String, String> smsCodes = new HashMap<>(); // 手机号 -> 验证码
    private final Map<String, JSONArray> notices = new HashMap<>(); // 账号名 -> 登录公告
    private final Map<String, JSONObject> covers = new HashMap<>(); // 账号名 -> 登录封面
    private String update = "3"; // 初始化答复的更新类型：1-强制 2-可选 3-无
    private int nextId = 10001;

    /**
     * 账号
     */
    private static class Account {
        String userId, account, password, userToken, openId, phone, realName, identify;
        List<JSONObject> trumpets = new ArrayList<>(); // openId, token, remark, trumpetToken
        JSONObject trumpet; // 上次选中的小号
    }

    private SdkServer(int port) throws Exception {
        this.port = port;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    /**
     * Starts the server on the port, or returns the one already running.
     */
    public static synchronized SdkServer start(int port) {
        if (running == null) {
            try {
                running = new SdkServer(port);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return running;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
        synchronized (SdkServer.class) {
            if (running == this) running = null;
        }
    }

    /**
     * The last code sent to a phone by /reg/get_phone or /info/phone_bind/get_code.
     */
    public synchronized String getSmsCode(String phone) {
        return smsCodes.get(phone);
    }

    /**
     * "realName identify" as /info/identify_set recorded them for the user, or null.
     */
    public synchronized String getIdentity(String userId) {
        Account account = users.get(userId);
        return account == null || account.identify == null ? null : account.realName + " " + account.identify;
    }

    /**
     * Gives the account of that name (registered or not yet) a notice page; its login answers carry it.
     */
    public synchronized void addNotice(String account, String title) throws Exception {
        JSONArray list = notices.computeIfAbsent(account, name -> new JSONArray());
        String id = String.valueOf(list.length() + 1);
        list.put(new JSONObject().put("id", id).put("title", title).put("url", "http://127.0.0.1:" + port + "/notice?id=" + id));
    }

    /**
     * Gives the account of that name a cover picture, opening skipUrl when tapped, in its login answers.
     */
    public synchronized void setCover(String account, String skipUrl) throws Exception {
        covers.put(account, new JSONObject().put("picUrl", "http://127.0.0.1:" + port + "/cover.png").put("skipUrl", skipUrl));
    }

    /**
     * The update type the init answer offers (1 forced, 2 optional, 3 none), with a download page.
     */
    public synchronized void setUpdate(String isUp) {
        update = isUp;
    }

    /**
     * Requests run on their own threads; the in-memory state is kept under the server's lock, except
     * while /handle_request waits for the request it forwards.
     */
    private void handle(HttpExchange exchange) {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> p = parse(exchange.getRequestURI().getRawQuery());
            p.putAll(parse(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
            String base = "http://127.0.0.1:" + port + path.substring(0, path.lastIndexOf('/'));
            if (path.endsWith("/pay/page")) {
                send(exchange, "text/html", payPage(p.get("orderNum")));
            } else if (path.endsWith("/user_center")) {
                send(exchange, "text/html", userCenterPage(p.get("userId")));
            } else if (path.endsWith("/icon.png")) {
                send(exchange, "image/png", picture(48, "1".equals(p.get("checked")) ? new Color(0x2D7CF6) : Color.GRAY));
            } else if (path.endsWith("/cover.png")) {
                send(exchange, "image/png", picture(COVER_SIZE, new Color(0x8E44AD)));
            } else if (exchange.getRequestMethod().equals("GET")) {
                send(exchange, "text/html", "<html><head><meta charset=\"utf-8\"></head><body><p>" + path + "</p></body></html>");
            } else if (path.endsWith("/handle_request")) {
                send(exchange, "application/json", ok("", new JSONObject().put("urlResData", encode(forward(p)))).toString());
            } else {
                send(exchange, "application/json", answer(path, base, p).toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                send(exchange, "application/json", fail(500, "服务器错误").toString());
            } catch (Exception ignored) {
            }
        }
    }

    private synchronized JSONObject answer(String path, String base, Map<String, String> p) throws Exception {
        Account user = users.get(p.get("userToken"));
        if (path.endsWith("/game/init")) {
            if (user == null) return fail(401, "请先登录");
            String orderNum = "BR" + System.currentTimeMillis() + (nextId++);
            String root = base.substring(0, base.length() - "/game".length());
            // A channel's build (sdkPlatform other than the SDK's own) has the channel take the payment.
            return ok("下单成功", new JSONObject().put("payModel", "yxchannelmain".equals(p.get("sdkPlatform")) ? "1" : "2").put("orderNum", orderNum)
                    .put("orderMoneyFen", p.get("orderMoneyFen"))
                    .put("mainPayData", new JSONObject().put("payUrl", root + "/pay/page?orderNum=" + orderNum)));
        } else if (path.endsWith("/init")) {
            return ok("初始化成功", new JSONObject().put("gameId", p.get("appId")).put("channelId", p.get("channelCode"))
                    .put("loginMode", "2").put("sdkTitle", "测试游戏")
                    .put("fcmUrl", base + "/contract?type=3").put("ysUrl", base + "/contract?type=2")
                    .put("xyUrl", base + "/contract?type=1").put("getPwdUrl", base + "/find_pwd")
                    .put("upGame", new JSONObject().put("isUp", update).put("dUrl", update.equals("3") ? "" : base + "/download")));
        } else if (path.endsWith("/language/sms_code")) {
            JSONArray areas = new JSONArray();
            String[][] list = {{"86", "中国大陆"}, {"852", "中国香港"}, {"853", "中国澳门"}, {"886", "中国台湾"}, {"1", "美国"}};
            for (String[] area : list) areas.put(new JSONObject().put("code", area[0]).put("name", area[1]));
            return ok("", areas);
        } else if (path.endsWith("/login/user")) {
            Account account = find(p.get("userName"));
            if (account == null) return fail(400, "账号不存在");
            if (!account.password.equals(p.get("userTemp"))) return fail(400, "密码错误");
            return ok("登录成功", loginData(account, false));
        } else if (path.endsWith("/login/auth")) {
            Account account = users.get(p.get("userId"));
            if (account == null) account = accounts.get(p.get("userId"));
            if (account == null || !account.userToken.equals(p.get("userToken"))) return fail(400, "登录已失效，请重新登录");
            return ok("登录成功", loginData(account, false));
        } else if (path.endsWith("/login/platform")) {
            String openId = p.get("openId");
            if (isEmpty(openId)) return fail(400, "参数错误");
            Account account = null;
            for (Account each : users.values()) {
                if (openId.equals(each.openId)) account = each;
            }
            if (account == null) {
                account = register("br" + nextId, randomText(8));
                account.openId = openId;
            }
            return ok("登录成功", loginData(account, true));
        } else if (path.endsWith("/reg/user_name")) {
            if (isEmpty(p.get("userName")) || isEmpty(p.get("userTemp"))) return fail(400, "账号或密码不能为空");
            if (accounts.containsKey(p.get("userName"))) return fail(400, "账号已存在");
            return ok("注册成功", loginData(register(p.get("userName"), p.get("userTemp")), false));
        } else if (path.endsWith("/reg/get_phone") || path.endsWith("/info/phone_bind/get_code")) {
            if (isEmpty(p.get("phone"))) return fail(400, "请输入手机号");
            smsCodes.put(p.get("phone"), String.format("%06d", random.nextInt(1000000)));
            System.out.println("SdkServer: sms code " + p.get("phone") + " " + smsCodes.get(p.get("phone")));
            return ok("验证码已发送", new JSONObject());
        } else if (path.endsWith("/reg/auth_phone")) {
            String phone = p.get("phone");
            if (!codeMatches(phone, p.get("phoneCode"))) return fail(400, "验证码错误");
            if (isEmpty(p.get("userTemp"))) return fail(400, "请输入密码");
            smsCodes.remove(phone);
            Account account = find(phone);
            if (account == null) account = register(phone, p.get("userTemp"));
            account.password = p.get("userTemp");
            account.phone = phone;
            return ok("登录成功", loginData(account, false));
        } else if (path.endsWith("/info/identify_set")) {
            if (user == null) return fail(401, "请先登录");
            if (isEmpty(p.get("realName")) || isEmpty(p.get("identify"))) return fail(400, "请填写姓名和身份证号");
            user.realName = p.get("realName");
            user.identify = p.get("identify");
            return ok("实名认证成功", new JSONObject().put("realName", user.realName).put("identify", user.identify));
        } else if (path.endsWith("/info/phone_bind/auth_code")) {
            if (user == null) return fail(401, "请先登录");
            String phone = p.get("phone");
            if (!codeMatches(phone, p.get("phoneCode"))) return fail(400, "验证码错误");
            smsCodes.remove(phone);
            user.phone = phone;
            return ok("绑定成功", new JSONObject());
        } else if (path.endsWith("/game/sdk/identify")) {
            for (Account each : users.values()) {
                if (each.openId != null && each.openId.equals(p.get("platformOpenId"))) {
                    each.realName = p.get("realName");
                    each.identify = p.get("identify");
                }
            }
            return ok("", new JSONObject());
        } else if (path.endsWith("/trumpet/list")) {
            if (user == null) return fail(401, "请先登录");
            return ok("", new JSONObject().put("trumpetList", new JSONArray(user.trumpets)));
        } else if (path.endsWith("/trumpet/add")) {
            if (user == null) return fail(401, "请先登录");
            if (isEmpty(p.get("remark"))) return fail(400, "请输入小号名称");
            return ok("添加成功", addTrumpet(user, p.get("remark")));
        } else if (path.endsWith("/trumpet/set_remark") || path.endsWith("/trumpet/check")) {
            if (user == null) return fail(401, "请先登录");
            JSONObject trumpet = null;
            for (JSONObject each : user.trumpets) {
                if (each.getString("trumpetToken").equals(p.get("mTrumpetToken"))) trumpet = each;
            }
            if (trumpet == null) return fail(400, "小号不存在");
            if (path.endsWith("/trumpet/check")) {
                user.trumpet = trumpet;
                return ok("", trumpet);
            }
            if (isEmpty(p.get("remark"))) return fail(400, "请输入小号名称");
            trumpet.put("remark", p.get("remark"));
            return ok("修改成功", new JSONObject());
        } else if (path.endsWith("/game_role") || path.endsWith("/logout") || path.endsWith("/crash")) {
            return ok("上报成功", new JSONObject());
        }
        return fail(404, "接口不存在");
    }

    private boolean codeMatches(String phone, String code) {
        String sent = smsCodes.get(phone);
        return sent != null && sent.equals(code);
    }

    /**
     * The account of that name, or the one bound to that phone.
     */
    private Account find(String name) {
        Account account = accounts.get(name);
        for (Account each : users.values()) {
            if (account == null && each.phone != null && each.phone.equals(name)) account = each;
        }
        return account;
    }

    private Account register(String name, String password) throws Exception {
        Account account = new Account();
        account.userId = String.valueOf(nextId++);
        account.account = name;
        account.password = password;
        account.userToken = randomText(32);
        accounts.put(name, account);
        users.put(account.userId, account);
        addTrumpet(account, "小号1");
        return account;
    }

    private JSONObject addTrumpet(Account account, String remark) throws Exception {
        JSONObject trumpet = new JSONObject().put("openId", account.userId + "_" + (account.trumpets.size() + 1))
                .put("token", randomText(32)).put("remark", remark).put("trumpetToken", randomText(32));
        account.trumpets.add(0, trumpet);
        return trumpet;
    }

    /**
     * BRLoginResult's fields; the openId login also returns the password as userTemp (Base64). The
     * floating menu lists the user center and customer service, with grey (unchecked) and blue
     * (checked) icons.
     */
    private JSONObject loginData(Account account, boolean withPassword) throws Exception {
        JSONObject user = new JSONObject().put("account", account.account).put("userToken", account.userToken)
                .put("userId", account.userId).put("gameToken", randomText(32))
                .put("isShowPhone", account.phone == null ? "3" : "2").put("closeTrumpet", "0")
                .put("trumpetData", account.trumpet != null ? account.trumpet : account.trumpets.get(0));
        if (account.identify == null) user.put("isShowIdentify", "2");
        if (withPassword) user.put("userTemp", encode(account.password));
        return new JSONObject().put("userData", user).put("gameData", new JSONObject().put("gameName", "测试游戏"))
                .put("noticeData", notices.get(account.account)).put("kfPicData", covers.get(account.account))
                .put("floatItemData", new JSONArray().put(floatItem("用户中心", "/user_center?userId=" + account.userId))
                        .put(floatItem("客服", "/service?userId=" + account.userId)));
    }

    private JSONObject floatItem(String name, String page) throws Exception {
        String root = "http://127.0.0.1:" + port;
        return new JSONObject().put("name", name).put("iconA", root + "/icon.png?checked=0")
                .put("iconB", root + "/icon.png?checked=1").put("url", root + page);
    }

    /**
     * The billing stand-in takes no payment: its page shows the order unpaid, with a button that
     * cancels it through the SDK's JS bridge.
     */
    private String payPage(String orderNum) {
        return "<html><head><meta charset=\"utf-8\"></head><body><p>订单号：" + orderNum + "（未支付）</p>"
                + "<button id=\"cancel\" onclick=\"appAndroidJS.gamePayFinishJS('" + orderNum + "', 2)\">取消支付</button></body></html>";
    }

    /**
     * The user center: the user's id, with buttons for the SDK's JS bridge (identity, copy the id,
     * change account).
     */
    private String userCenterPage(String userId) {
        return "<html><head><meta charset=\"utf-8\"></head><body><p>用户ID：" + userId + "</p>"
                + "<button id=\"identify\" onclick=\"appAndroidJS.bindIdentifyJS()\">实名认证</button>"
                + "<button id=\"copy\" onclick=\"appAndroidJS.copyTextJS('" + userId + "')\">复制用户ID</button>"
                + "<button id=\"change\" onclick=\"appAndroidJS.changeAccountJS()\">切换账号</button></body></html>";
    }

    /**
     * A square placeholder PNG of that size: one solid circle in that colour. The floating menu's icons are 48 px,
     * grey, or blue when checked; the login cover is purple.
     */
    private static byte[] picture(int size, Color color) throws Exception {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(color);
        graphics.fillOval(size / 12, size / 12, size - size / 6, size - size / 6);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /**
     * Sends the request that /handle_request carries (url, headers and data in Base64) and returns
     * the answer's body.
     */
    private String forward(Map<String, String> p) throws Exception {
        String url = decode(p.get("url"));
        String data = decode(p.get("data"));
        JSONObject headers = new JSONObject(isEmpty(p.get("headers")) ? "{}" : decode(p.get("headers")));
        String type = p.get("type");
        StringBuilder form = new StringBuilder();
        if (!isEmpty(data) && !"postJson".equals(type)) {
            JSONObject fields = new JSONObject(data);
            for (Iterator<String> keys = fields.keys(); keys.hasNext(); ) {
                String key = keys.next();
                form.append(form.length() > 0 ? "&" : "").append(URLEncoder.encode(key, "UTF-8"))
                        .append('=').append(URLEncoder.encode(fields.getString(key), "UTF-8"));
            }
        }
        if ("get".equals(type) && form.length() > 0) url += (url.contains("?") ? "&" : "?") + form;
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        for (Iterator<String> keys = headers.keys(); keys.hasNext(); ) {
            String key = keys.next();
            connection.setRequestProperty(key, headers.getString(key));
        }
        if (!"get".equals(type)) {
            boolean json = "postJson".equals(type);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", json ? "application/json; charset=utf-8" : "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write((json ? data : form.toString()).getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return in == null ? "" : new String(readAll(in), StandardCharsets.UTF_8);
        }
    }

    private static JSONObject ok(String msg, Object data) throws Exception {
        return new JSONObject().put("code", 200).put("msg", msg).put("data", data);
    }

    private static JSONObject fail(int code, String msg) throws Exception {
        return new JSONObject().put("code", code).put("msg", msg);
    }

    /**
     * Form or query text into a map; the first value of a name wins (the SDK's common parameters
     * come after the caller's, and may repeat a name).
     */
    private static Map<String, String> parse(String text) throws Exception {
        Map<String, String> map = new HashMap<>();
        if (isEmpty(text)) return map;
        for (String pair : text.split("&")) {
            int at = pair.indexOf('=');
            String name = URLDecoder.decode(at < 0 ? pair : pair.substring(0, at), "UTF-8");
            if (!map.containsKey(name)) map.put(name, at < 0 ? "" : URLDecoder.decode(pair.substring(at + 1), "UTF-8"));
        }
        return map;
    }

    private static void send(HttpExchange exchange, String type, String body) throws Exception {
        send(exchange, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, String type, byte[] bytes) throws Exception {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int count; (count = in.read(buffer)) > 0; ) out.write(buffer, 0, count);
        return out.toByteArray();
    }

    private String randomText(int length) {
        StringBuilder text = new StringBuilder();
        while (text.length() < length) text.append(Integer.toHexString(random.nextInt(16)));
        return text.toString();
    }

    private static String encode(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String decode(String text) {
        return new String(Base64.getDecoder().decode(isEmpty(text) ? "" : text), StandardCharsets.UTF_8);
    }

    private static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
