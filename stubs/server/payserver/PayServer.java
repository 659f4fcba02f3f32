/*
 * PayServer: a STAND-IN of the Prinevia pay server, for the SDK's tests and the example app.
 * It is NOT the real server (a billing and sign-in service, not rebuilt here). It keeps its state
 * in memory, answers each path the SDK calls in the shape the SDK parses, checks what a server
 * would check (signs, logins, input), and never takes money: an order stays in processing until
 * the test itself calls markOrder(...).
 *
 *   PayServer server = PayServer.start("supertank", "the-app-secret");
 *   System.setProperty("prinevia.server", server.url());   // read by BaseRequest
 *   ... server.markOrder(server.lastOrder().cyOrderId, PayServer.FULL, true); ...
 *   server.stop();
 */
package payserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.imageio.ImageIO;

public final class PayServer {

    /** Order status codes, as the query answers them. */
    public static final int PROCESSING = 0, FULL = 1, PART = 2, EXCESS = 3, FAILURE = 4, REFUND = 5, CHARGE_BACK = 6;
    /** Wallet coins ("genies") one unit of the order's currency costs. */
    public static final int GENIES_PER_UNIT = 10;
    /** Poll settings handed out with every pre-order. */
    static final int SUCCESS_RETRIES = 5, FAIL_RETRIES = 3, RETRY_INTERVAL_MS = 2000;
    /** The NganLuong merchant the channel config names; the gateway checks its password. */
    static final String NL_MERCHANT = "36680", NL_PASSWORD = "ngv-secret";

    private static final String[] STATUS_NAMES =
            {"Processing", "Paid", "Part paid", "Excess paid", "Failed", "Refunded", "Charged back"};
    private static final String JSON = "application/json; charset=UTF-8";

    /** An order as the server keeps it. Read its fields; change its status only through markOrder. */
    public static final class Order {
        public String cyOrderId, appId, cpOrderId, userId, productName, productDetail, deviceDetail;
        public String cpOrderTime, clientOrderTime, country, currency;
        /** The payer's phone number the pre-order sent (phoneNum), "" if none; the trace hands it back. */
        public String phone = "";
        public double amount, receivedAmount;
        public int partPay, isCpDeal, status = PROCESSING;
        public boolean consumed;
        /** A top-up of the wallet (chargeType 1) and the coins it buys. */
        public boolean recharge;
        public int coins;
        /** Channel and serial number of the last trace made for this order, null before. */
        public String channelId, channelType, serialId;
    }

    /** A user. Temporary users are made for an unknown game user or device. */
    public static final class User {
        public final String id;
        public String name, password, email = "", cpUserId, deviceId, token = UUID.randomUUID().toString();
        public boolean temp;
        public int balance;
        /** Channel type of the user's last paid order, handed back by the pre-order. */
        public String lastChannelType = "";
        /** Bound cards. */
        public final List<Card> cards = new ArrayList<Card>();

        User(String id) {
            this.id = id;
        }
    }

    /** A card bound to a user. needPwdType: 1 never asks the password, 2 after 30 minutes, 3 every time. */
    public static final class Card {
        public final String id, userId, number, bankFlag;
        public String password;
        public int needPwdType;
        /** When the password was last given (ms); 0 when never since the test bound the card. */
        public long passwordAt;

        Card(String id, String userId, String number, String password, int needPwdType) {
            this.id = id;
            this.userId = userId;
            this.number = number;
            this.password = password;
            this.needPwdType = needPwdType;
            bankFlag = number.startsWith("4") ? "1" : number.startsWith("5") ? "2" : "3";
        }

        public String lastDigits() {
            return number.substring(number.length() - 4);
        }

        boolean asksPassword() {
            return needPwdType == 3 || needPwdType == 2 && System.currentTimeMillis() - passwordAt > 30 * 60 * 1000L;
        }
    }

    private static final class Trace {
        String serial, traceId, transactionId, oid;
        Order order;
        Channel channel;
    }

    private static final class Channel {
        final String id, type, name, key;
        final int method;
        String pricePointId = "", publicKey = "", paymentUrl = "", returnUrl = "", merchantId = "", other = "";
        int offline;

        Channel(String id, String type, String name, String key, int method) {
            this.id = id;
            this.type = type;
            this.name = name;
            this.key = key;
            this.method = method;
        }

        Channel set(String pricePointId, String publicKey, String merchantId, int offline) {
            this.pricePointId = pricePointId;
            this.publicKey = publicKey;
            this.merchantId = merchantId;
            this.offline = offline;
            return this;
        }

        Channel urls(String paymentUrl, String returnUrl) {
            this.paymentUrl = paymentUrl;
            this.returnUrl = returnUrl;
            return this;
        }

        Channel other(Object json) {
            this.other = json.toString();
            return this;
        }

        Json.Raw toJson(double price, String iconBase) {
            return Json.obj("channelId", id, "channelName", name, "channelKey", key, "channelType", type,
                    "channelSort", Integer.parseInt(id), "pricePointId", pricePointId, "priceChage", 0,
                    "logoUrl", iconBase + id + ".png", "channelDesc", name, "publicKey", publicKey,
                    "validateUrl", "", "paymentUrl", paymentUrl, "notifyUrl", returnUrl, "refundUrl", "",
                    "failedUrl", "", "findUrl", "", "environment", 0, "other", other, "merchantId", merchantId,
                    "privateKey", "", "returnUrl", returnUrl, "channelMethod", method, "isCard", 0,
                    "channelCheckMark", 0, "checkType", 0, "isOffline", offline, "tips", "", "price", price);
        }
    }

    private static final class Question {
        int id, isDeal;
        String cyUserId, email, phone, quesDate, question, answer = "";
    }

    private static final class Req {
        final String method, path, body;
        final Map<String, String> params;

        Req(String method, String path, Map<String, String> params, String body) {
            this.method = method;
            this.path = path;
            this.params = params;
            this.body = body;
        }

        /** The value as received, "null" when absent: what Java's string concatenation of the SDK's field gave. */
        String raw(String name) {
            return String.valueOf(params.get(name));
        }

        /** The value, "" when absent or the literal "null" (a null field on the SDK side). */
        String opt(String name) {
            String v = params.get(name);
            return v == null || v.equals("null") ? "" : v;
        }
    }

    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private interface Route {
        Reply handle(Req req) throws Exception;
    }

    private final HttpServer http;
    private final String url;
    private final KeyPair keys;
    private final Map<String, Route> routes = new HashMap<String, Route>();
    private final Map<String, String> apps = new HashMap<String, String>();
    private final Map<String, User> users = new LinkedHashMap<String, User>();
    private final Map<String, Order> orders = new LinkedHashMap<String, Order>();
    private final Map<String, Trace> traces = new LinkedHashMap<String, Trace>();
    private final List<Question> questions = new ArrayList<Question>();
    private final List<String[]> faqs = new ArrayList<String[]>();
    private final List<String> requests = new ArrayList<String>(), logs = new ArrayList<String>();
    private final Map<String, byte[]> icons = new HashMap<String, byte[]>();
    private final List<Channel> channels;
    private int sequence = 100000;
    private Order lastOrder;
    private String refusal, surveyUrl;
    private final Map<String, String> refusals = new HashMap<String, String>();

    // ---------------------------------------------------------------- life cycle and test API

    /** Starts a stand-in on a free loopback port that knows one app. */
    public static PayServer start(String appId, String appSecret) {
        try {
            return new PayServer(appId, appSecret);
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException("cannot start the pay server stand-in", e);
        }
    }

    private PayServer(String appId, String appSecret) throws IOException, GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        keys = generator.generateKeyPair();
        apps.put(appId, appSecret);
        faqs.add(new String[]{"How do I pay?", "Pick a payment method in the payment dialog."});
        faqs.add(new String[]{"What are genies?", "Coins of your wallet; top up to buy them."});

        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        url = "http://127.0.0.1:" + http.getAddress().getPort();
        channels = channels();

        routes.put("/api/config/chargeprices.htm", this::chargePrices);
        routes.put("/api/order/preorder.htm", this::preOrder);
        routes.put("/api/order/trace.htm", this::trace);
        routes.put("/api/order/query.htm", this::query);
        routes.put("/api/order/notify.htm", this::notifyResult);
        routes.put("/api/order/channelOrder.htm", this::channelOrder);
        routes.put("/api/order/prepay.htm", this::prepay);
        routes.put("/api/card/pay.htm", this::cardPay);
        routes.put("/api/card/verify.htm", this::cardVerify);
        routes.put("/api/card/bindCard.htm", this::bindCard);
        routes.put("/api/card/list.htm", this::cardList);
        routes.put("/api/card/unbind.htm", this::unbindCard);
        routes.put("/api/card/randomCardNum.htm", this::randomCardNum);
        routes.put("/api/card/retrievePwd.htm", this::retrievePwd);
        routes.put("/api/card/bindingToken.htm", this::bindingToken);
        routes.put("/api/card/agreement.htm", this::agreement);
        routes.put("/api/order/log.htm", this::log);
        routes.put("/api/survey/check.htm", this::survey);
        routes.put("/gateway/nganluong", this::ngLuongGateway);
        routes.put("/gateway/mol", this::molGateway);
        routes.put("/api/user/getCyUser.htm", this::cyUser);
        routes.put("/api/user/reg.htm", this::register);
        routes.put("/api/user/login.htm", this::login);
        routes.put("/api/user/checkEmailBind.htm", this::checkEmailBind);
        routes.put("/api/user/bindEmail.htm", this::bindEmail);
        routes.put("/api/user/findPassword.htm", this::findPassword);
        routes.put("/api/user/updatePassword.htm", this::updatePassword);
        routes.put("/api/virtualcoin/querybalance.htm", this::balance);
        routes.put("/api/virtualcoin/querytradedetail.htm", this::tradeDetail);
        routes.put("/api/virtualcoin/queryrechargedetail.htm", this::tradeDetail);
        routes.put("/api/virtualcoin/querytradeinfo.htm", this::tradeInfo);
        routes.put("/api/virtualcoin/faq.htm", this::faq);
        routes.put("/api/virtualcoin/customerallquesbyid.htm", this::myQuestions);
        routes.put("/api/virtualcoin/createquestion.htm", this::createQuestion);

        http.createContext("/", this::dispatch);
        http.start();
    }

    /** "http://127.0.0.1:PORT", the value for the system property prinevia.server. */
    public String url() {
        return url;
    }

    public void stop() {
        http.stop(0);
    }

    /** The public half of the server's RSA key: X.509, Base64. */
    public String publicKey() {
        return Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
    }

    /** Decrypts what the SDK encrypted with publicKey() (RSA/ECB/PKCS1Padding, Base64); null if it cannot. */
    public String decrypt(String base64) {
        if (base64 == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, keys.getPrivate());
            byte[] plain = cipher.doFinal(Base64.getMimeDecoder().decode(base64.replace(' ', '+')));
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    public synchronized void addApp(String appId, String appSecret) {
        apps.put(appId, appSecret);
    }

    /** A registered user; cpUserId (may be null) is the game's user id it answers to. */
    public synchronized User addUser(String userName, String password, String email, String cpUserId) {
        User user = newUser(false);
        user.name = userName;
        user.password = password;
        user.email = email == null ? "" : email;
        user.cpUserId = cpUserId;
        return user;
    }

    public User addUser(String userName, String password, String email) {
        return addUser(userName, password, email, null);
    }

    /** The user with this cyUserId or user name, or null. */
    public synchronized User user(String idOrName) {
        return users.containsKey(idOrName) ? users.get(idOrName) : userByName(idOrName);
    }

    /** Binds a card (a valid number) to a user, as the card pages would; its password is asked when needPwdType says. */
    public synchronized Card addCard(String cyUserId, String number, String password, int needPwdType) {
        Card card = new Card("C" + (++sequence), cyUserId, number, password, needPwdType);
        users.get(cyUserId).cards.add(card);
        return card;
    }

    public synchronized void setBalance(String cyUserId, int balance) {
        users.get(cyUserId).balance = balance;
    }

    public synchronized Order lastOrder() {
        return lastOrder;
    }

    public synchronized Order order(String cyOrderId) {
        return orders.get(cyOrderId);
    }

    /** Marks an order paid (FULL, PART, EXCESS) or not (PROCESSING, FAILURE, REFUND, CHARGE_BACK). */
    public void markOrder(String cyOrderId, int status, boolean consumed) {
        markOrder(cyOrderId, status, consumed, Double.NaN);
    }

    /**
     * As above with the amount received; NaN takes the order amount for FULL, half of it for PART,
     * twice it for EXCESS, 0 otherwise. Paying a top-up adds its coins to the wallet, paying with
     * the wallet (channel type -1) takes the genies needed from it.
     */
    public synchronized void markOrder(String cyOrderId, int status, boolean consumed, double received) {
        Order o = orders.get(cyOrderId);
        if (o == null || status < PROCESSING || status > CHARGE_BACK) {
            throw new IllegalArgumentException("no order " + cyOrderId + " or bad status " + status);
        }
        boolean wasPaid = isPaid(o.status);
        o.status = status;
        o.consumed = consumed;
        o.receivedAmount = !Double.isNaN(received) ? received
                : status == FULL ? o.amount : status == PART ? o.amount / 2 : status == EXCESS ? o.amount * 2 : 0;
        User user = users.get(o.userId);
        if (isPaid(status) && !wasPaid && user != null) {
            if (o.recharge) {
                user.balance += o.coins;
            } else if ("-1".equals(o.channelType)) {
                user.balance -= genies(o);
            }
            if (o.channelType != null) {
                user.lastChannelType = o.channelType;
            }
        }
    }

    /** The next pre-order is refused with {code:-1, msg}. */
    public synchronized void refuseNextPreOrder(String msg) {
        refusal = msg;
    }

    /** The next call of this path (e.g. "/api/order/query.htm") is refused with {code:-1, msg}. */
    public synchronized void refuseNext(String path, String msg) {
        refusals.put(path, msg);
    }

    /** Turns the after-payment survey on (a URL) or off (null, the default). */
    public synchronized void setSurveyUrl(String surveyUrl) {
        this.surveyUrl = surveyUrl;
    }

    /** The channel of this subject code (channelType) is served with this "other" config from now on. */
    public synchronized void setChannelConfig(String type, String other) {
        for (Channel c : channels) {
            if (c.type.equals(type)) {
                c.other = other;
            }
        }
    }

    /** Answers a customer question; ids count from 1 in the order they were asked. */
    public synchronized void answerQuestion(int id, String answer) {
        Question q = questions.get(id - 1);
        q.answer = answer;
        q.isDeal = 1;
    }

    /** Every request so far: "METHOD /path?query", a POST followed by " " and its body. */
    public synchronized List<String> requests() {
        return new ArrayList<String>(requests);
    }

    /** The bodies posted to /api/order/log.htm. */
    public synchronized List<String> logs() {
        return new ArrayList<String>(logs);
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private void dispatch(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Req req = read(exchange);
            synchronized (this) {
                String body = req.method.equals("POST") ? " " + req.body : "";
                requests.add(req.method + " " + exchange.getRequestURI() + body);
                Route route = req.path.startsWith("/icons/") ? this::icon : routes.get(req.path);
                reply = refusals.containsKey(req.path) ? refuse(refusals.remove(req.path))
                        : route != null ? route.handle(req)
                        : new Reply(404, JSON, bytes(Json.value(refusalBody("no such path " + req.path))));
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = new Reply(500, "text/plain; charset=UTF-8", bytes("stand-in error: " + e));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(reply.body);
        out.close();
    }

    /** Query parameters, then those of a form body; the first value of a name wins. */
    private static Req read(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) != -1; ) {
            buffer.write(chunk, 0, n);
        }
        String body = new String(buffer.toByteArray(), StandardCharsets.UTF_8);
        Map<String, String> params = new LinkedHashMap<String, String>();
        parseForm(exchange.getRequestURI().getRawQuery(), params);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            parseForm(body, params);
        }
        return new Req(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), params, body);
    }

    private static void parseForm(String text, Map<String, String> into) throws UnsupportedEncodingException {
        if (text == null) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (!pair.isEmpty()) {
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                into.putIfAbsent(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
    }

    private static Reply json(Object value) {
        return new Reply(200, JSON, bytes(Json.value(value)));
    }

    private static Reply text(String text, String type) {
        return new Reply(200, type + "; charset=UTF-8", bytes(text));
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static Json.Raw refusalBody(String msg) {
        return Json.obj("code", -1, "msg", msg);
    }

    /** The refusal the SDK handles for pre-order, trace and query. */
    private static Reply refuse(String msg) {
        return json(refusalBody(msg));
    }

    // ---------------------------------------------------------------- payment

    /** GET chargeprices: countryCode, currency. The wallet's top-up packs and the channels. */
    private Reply chargePrices(Req r) {
        List<Object> packs = new ArrayList<Object>();
        int[] units = {1, 5, 10, 50};
        for (int i = 0; i < units.length; i++) {
            packs.add(Json.obj("cyd", units[i] * GENIES_PER_UNIT, "amount", (double) units[i], "id", i + 1));
        }
        return json(Json.obj("country", r.opt("countryCode"), "currency", r.opt("currency"),
                "language", r.opt("language"), "pricingList", Json.arr(packs),
                "categorys", Json.obj("categoryId", 1, "categoryName", "Top up", "categoryIcon", url + "/icons/top-up.png",
                        "categoryType", 2, "categorySort", 1, "channels", channelsJson(0.0, false))));
    }

    /** GET preorder: signed md5(appId, cpOrderId, receivableAmount, currency, countryCode, oid + secret). */
    private Reply preOrder(Req r) {
        String appId = r.raw("appId");
        String secret = apps.get(appId);
        if (secret == null) {
            return refuse("Unknown appId " + appId);
        }
        String signed = "appId=" + appId + "&cpOrderId=" + r.raw("cpOrderId") + "&receivableAmount="
                + r.raw("receivableAmount") + "&currency=" + r.raw("currency") + "&countryCode="
                + r.raw("countryCode") + "&oid=" + r.raw("oid");
        if (!md5(signed + secret).equals(r.params.get("sign"))) {
            return refuse("Invalid sign");
        }
        if (refusal != null) {
            String msg = refusal;
            refusal = null;
            return refuse(msg);
        }
        double amount = number(r.opt("receivableAmount"));
        if (!(amount > 0) || r.opt("cpOrderId").isEmpty() || r.opt("currency").isEmpty() || r.opt("countryCode").isEmpty()) {
            return refuse("Invalid order: cpOrderId, receivableAmount, currency and countryCode are required");
        }
        User user = userFor(r.opt("cpUserId"), deviceId(r.opt("deviceDetail")));
        Order o = new Order();
        o.cyOrderId = "CY" + (++sequence);
        o.appId = appId;
        o.cpOrderId = r.opt("cpOrderId");
        o.userId = user.id;
        o.productName = r.opt("productName");
        o.productDetail = r.opt("productDetail");
        o.deviceDetail = r.opt("deviceDetail");
        o.cpOrderTime = r.opt("cpOrderTime");
        o.clientOrderTime = r.opt("clientOrderTime").isEmpty() ? now() : r.opt("clientOrderTime");
        o.country = r.opt("countryCode");
        o.currency = r.opt("currency");
        o.phone = r.opt("phoneNum");
        o.amount = amount;
        o.partPay = (int) number(r.opt("partPay"));
        o.isCpDeal = (int) number(r.opt("isCpDeal"));
        o.recharge = "1".equals(r.opt("chargeType"));
        o.coins = o.recharge ? (int) number(r.opt("cyToken")) : 0;
        orders.put(o.cyOrderId, o);
        lastOrder = o;
        return json(Json.obj("code", 0, "msg", "",
                "preOrder", Json.obj("orderId", o.cyOrderId, "cyOrderId", o.cyOrderId, "userId", user.id,
                        "userName", user.name, "channelType", user.lastChannelType, "isCpDeal", o.isCpDeal,
                        "tempUser", user.temp, "surveyEnabled", surveyUrl != null, "successRetries", SUCCESS_RETRIES,
                        "failRetries", FAIL_RETRIES, "retryInterval", RETRY_INTERVAL_MS),
                "priceInfo", Json.obj("country", o.country, "currency", o.currency, "amount", amount),
                "paymentInfo", Json.obj("currency", o.currency, "amount", amount, "channelGroups", Json.arr(
                        Json.obj("type", 2, "title", "Payment methods", "channels", channelsJson(amount, !o.recharge)))),
                "orderInfo", Json.obj("uid", user.id, "appId", appId, "token", user.token, "userName", user.name,
                        "email", user.email, "balance", user.balance, "geniesNeeded", genies(o), "publicKey", publicKey())));
    }

    /**
     * GET trace: signed md5(appId, cyOrderId, receivableAmount, currency, countryCode, channelId, oid + secret).
     * A native channel gets the trace JSON; a web channel (channelMethod != 1) gets its payment page.
     */
    private Reply trace(Req r) {
        String appId = r.raw("appId");
        String secret = apps.get(appId);
        if (secret == null) {
            return refuse("Unknown appId " + appId);
        }
        String signed = "appId=" + appId + "&cyOrderId=" + r.raw("cyOrderId") + "&receivableAmount="
                + r.raw("receivableAmount") + "&currency=" + r.raw("currency") + "&countryCode="
                + r.raw("countryCode") + "&channelId=" + r.raw("channelId") + "&oid=" + r.raw("oid");
        if (!md5(signed + secret).equals(r.params.get("sign"))) {
            return refuse("Invalid sign");
        }
        Order o = orders.get(r.opt("cyOrderId"));
        Channel channel = channel(r.opt("channelId"));
        if (o == null || !o.appId.equals(appId) || channel == null) {
            return refuse("Unknown order or channel");
        }
        Trace t = new Trace();
        t.serial = "SN" + (++sequence);
        t.traceId = "T" + sequence;
        t.transactionId = "TX" + sequence;
        t.order = o;
        t.channel = channel;
        traces.put(t.serial, t);
        o.channelId = channel.id;
        o.channelType = channel.type;
        o.serialId = t.serial;
        t.oid = r.opt("oid");
        if (channel.method != 1) {
            return text(webPage(o, channel, r.opt("receivableAmount"), r.opt("currency")), "text/html");
        }
        int status = 0;
        String msg = "";
        if (channel.type.equals("-1")) {
            User payer = users.get(r.opt("cyUserId"));
            if (payer == null || payer.balance < genies(o)) {
                status = 1;
                msg = "Not enough genies in the wallet";
            }
        }
        return json(Json.obj("code", 0, "msg", msg, "status", status, "serialNumber", t.serial, "traceId", t.traceId,
                "transactionId", t.transactionId, "amount", number(r.opt("receivableAmount")),
                "currency", r.opt("currency"), "phone", o.phone));
    }

    /** GET query: orderId is the cyOrderId and oid the operate id; signed md5("orderId=..&oid=.." + secret). */
    private Reply query(Req r) {
        String secret = apps.get(r.raw("appId"));
        if (secret == null || !md5("orderId=" + r.raw("orderId") + "&oid=" + r.raw("oid") + secret).equals(r.params.get("sign"))) {
            return refuse("Invalid appId or sign");
        }
        Order o = orders.get(r.opt("orderId"));
        if (o == null || !o.appId.equals(r.raw("appId"))) {
            return refuse("Unknown order " + r.opt("orderId"));
        }
        return json(Json.obj("code", 0, "msg", "", "data", Json.obj("orderId", o.cyOrderId, "cpOrderId", o.cpOrderId,
                "merchantId", o.appId, "appId", o.appId, "receivedAmount", o.receivedAmount,
                "receivedCurrency", o.currency, "currency", o.currency, "partPay", o.partPay,
                "productName", o.productName, "productDetail", o.productDetail, "deviceDetail", o.deviceDetail,
                "cpOrderTime", o.cpOrderTime, "status", o.status, "consumeStatus", o.consumed ? 2 : 1,
                "cpNotifyUrl", "", "cpReturnUrl", "", "rate", 1.0)));
    }

    /** GET a channel's return URL (NotifyServerTask): serialId, cash, status, oid. Status 0 = start polling. */
    private Reply notifyResult(Req r) {
        return traces.containsKey(r.opt("serialId")) ? json(Json.obj("code", 0, "msg", "", "status", 0))
                : json(Json.obj("code", -1, "msg", "Unknown serialId", "status", 1));
    }

    /** POST form channelOrder (MOGPlay code): channelId, serialId, deviceId, sc. */
    private Reply channelOrder(Req r) {
        Trace t = traces.get(r.opt("serialId"));
        if (t == null) {
            return mogPlay("104", "Unknown serial number");
        }
        if (r.opt("sc").isEmpty() || t.order.status >= FAILURE) {
            return mogPlay("102", "The code was refused");
        }
        return isPaid(t.order.status) ? mogPlay("000", "Paid") : mogPlay("001", "Code accepted, payment pending");
    }

    private static Reply mogPlay(String code, String desc) {
        return json(Json.obj("Response", Json.obj("Data", Json.obj("RspCode", code, "RspDesc", desc),
                "PayMode", Json.obj("Val", "MOGPlay"))));
    }

    /** POST raw body log.htm (analytics, device info, cached logs). Any non-empty answer is success. */
    private Reply log(Req r) {
        logs.add(r.body);
        return json(Json.obj("code", 0, "msg", "ok"));
    }

    /** GET survey check: cyUserId, cyOrderId. Code 0 with a URL opens the questionnaire. */
    private Reply survey(Req r) {
        return surveyUrl == null ? json(Json.obj("code", 1, "url", "")) : json(Json.obj("code", 0, "url", surveyUrl));
    }

    /**
     * POST form to the NganLuong channel's paymentUrl. Answers "code|amount": "00|<received>" only
     * when the test has marked the order paid, else "99|0.0" (not charged); "02" bad merchant
     * password, "05" card serial or PIN missing, "10" unknown ref_code (the trace's transactionId).
     */
    private Reply ngLuongGateway(Req r) {
        Trace t = null;
        for (Trace each : traces.values()) {
            t = each.transactionId.equals(r.opt("ref_code")) ? each : t;
        }
        String code = t == null ? "10"
                : !(md5(NL_MERCHANT) + "|" + NL_PASSWORD).equals(r.opt("merchant_password")) ? "02"
                : r.opt("card_serial").isEmpty() || r.opt("pin_card").isEmpty() ? "05"
                : isPaid(t.order.status) ? "00" : "99";
        return text(code + "|" + (code.equals("00") ? t.order.receivedAmount : 0.0), "text/plain");
    }

    /**
     * The MOL channel's paymentUrl, any method. The order is found by the trace serial number among
     * the values sent; a PIN is any non-empty field whose name contains "pin". Answers
     * {resultCode:0} accepted (the order stays as it is), 1 refused (order failed), 2 unknown
     * serial, 3 no PIN.
     */
    private Reply molGateway(Req r) {
        Trace t = null;
        boolean pin = false;
        for (Map.Entry<String, String> e : r.params.entrySet()) {
            t = traces.containsKey(e.getValue()) ? traces.get(e.getValue()) : t;
            pin |= e.getKey().toLowerCase(Locale.US).contains("pin") && !e.getValue().isEmpty();
        }
        int code = t == null ? 2 : !pin ? 3 : t.order.status >= FAILURE ? 1 : 0;
        String[] messages = {"Accepted", "Card refused", "Unknown serial number", "Card PIN missing"};
        return json(Json.obj("resultCode", code, "message", messages[code]));
    }

    private String webPage(Order o, Channel channel, String amount, String currency) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(channel.name) + "</title></head><body>"
                + "<h3>" + esc(channel.name) + " (pay server stand-in)</h3>"
                + "<p id=\"order\">" + esc(o.cyOrderId) + ": " + esc(o.productName) + ", " + esc(amount) + " " + esc(currency) + "</p>"
                + "<p>This page takes no payment: the order stays unpaid until the test marks it.</p>"
                + "<button id=\"paid\" onclick=\"window.Android.showToast()\">I have paid</button> "
                + "<button id=\"close\" onclick=\"window.Android.closePage()\">Close</button>"
                + "</body></html>";
    }

    private Reply icon(Req r) throws IOException {
        byte[] png = icons.get(r.path);
        if (png == null) {
            BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
            int rgb = 0x303030 | (r.path.hashCode() & 0xC0C0C0);
            for (int i = 0; i < 64; i++) {
                image.setRGB(i % 8, i / 8, rgb);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            png = out.toByteArray();
            icons.put(r.path, png);
        }
        return new Reply(200, "image/png", png);
    }

    /** The channels the SDK dispatches, by subject code (channelType). */
    private List<Channel> channels() {
        String notify = url + "/api/order/notify.htm";
        // The channels' own poll settings differ from the pre-order's, so which one a page reads shows.
        Json.Raw retries = Json.obj("times", 2, "period", 1000);
        return Arrays.asList(
                new Channel("1001", "-1", "Wallet", "wallet", 1),
                new Channel("1010", "10", "NganLuong card", "nganluong", 1)
                        .urls(url + "/gateway/nganluong", notify)
                        .other(Json.obj("func", "CardCharge", "version", "2.0", "merchant_id", NL_MERCHANT,
                                "merchant_account", "merchant@supertank.example", "ngv_password", NL_PASSWORD,
                                "client_fullname", "Supertank Player", "client_email", "player@supertank.example",
                                "client_mobile", "0900000000")),
                new Channel("1012", "12", "Smartfren (Mimopay)", "mimopay-smartfren", 1)
                        .other(Json.obj("staging", url + "/gateway/mimopay", "gateway", url + "/gateway/mimopay",
                                "enableLog", false)),
                new Channel("1017", "17", "Fortumo", "fortumo", 1)
                        .set("fortumo-service|1|fortumo-in-app-secret", "", "", 0)
                        .other(Json.obj("S", 4, "P", 2, "D", 1000)),
                new Channel("1040", "40", "12call (MOL)", "12call", 1)
                        .set("", "", "mol-merchant", 0).urls(url + "/gateway/mol", notify)
                        .other(Json.obj("gameid", "supertank", "c", "TH", "r", "1")),
                new Channel("1046", "46", "MOGPlay", "mogplay", 1),
                new Channel("1065", "65", "Credit card", "creditcard", 1),
                new Channel("1066", "66", "Easy2Pay", "easy2pay", 1)
                        .set("", "e2p-service", "", 0)
                        .other(Json.obj("appId", "e2p-app", "times", 2, "period", 1000,
                                "maxPurchaseWaitingTime", "60")),
                new Channel("1079", "79", "SMS (prepay)", "sms-prepay", 1).set("", "", "", 1).other(retries),
                new Channel("1080", "80", "SMS", "sms", 1).set("sms|PAY SUPERTANK|7777", "", "", 1).other(retries),
                new Channel("1007", "7", "Online banking (web page)", "webbank", 0));
    }

    private Json.Raw channelsJson(double price, boolean withWallet) {
        List<Object> list = new ArrayList<Object>();
        for (Channel c : channels) {
            if (withWallet || !c.type.equals("-1")) {
                list.add(c.toJson(price, url + "/icons/"));
            }
        }
        return Json.arr(list);
    }

    private Channel channel(String id) {
        for (Channel c : channels) {
            if (c.id.equals(id)) {
                return c;
            }
        }
        return null;
    }

    private static boolean isPaid(int status) {
        return status == FULL || status == PART || status == EXCESS;
    }

    private static int genies(Order o) {
        return o.recharge ? 0 : (int) Math.ceil(o.amount * GENIES_PER_UNIT);
    }

    // ---------------------------------------------------------------- SMS prepay and cards

    /** The short number the prepay SMS goes to. */
    static final String PREPAY_NUMBER = "7979";

    /**
     * GET prepay (SMS channel 79): cyToken (the channel key), amount, channelCode, currency, phoneNum, mcc,
     * mnc. Answers the number and the text of the SMS that pays, status "0" (sent at once). Like every
     * channel here it takes no money: the order stays as the test marks it.
     */
    private Reply prepay(Req r) {
        Channel c = null;
        for (Channel each : channels) {
            c = each.key.equals(r.opt("cyToken")) && each.type.equals("79") ? each : c;
        }
        if (c == null) {
            return result(1, "Unknown channel " + r.opt("cyToken"), Json.obj());
        }
        if (!(number(r.opt("amount")) > 0) || r.opt("currency").isEmpty()) {
            return result(2, "Invalid amount or currency", Json.obj());
        }
        String price = r.opt("amount") + " " + r.opt("currency");
        return result(0, "", Json.obj("status", "0", "phone", PREPAY_NUMBER, "content", "PAY " + price,
                "info", "One SMS to " + PREPAY_NUMBER + " pays " + price + "."));
    }

    /** The order a card request pays: the one whose last card-channel (65) trace carried this oid. */
    private Order cardOrder(String oid) {
        Order o = null;
        for (Trace t : traces.values()) {
            o = oid.equals(t.oid) && t.channel.type.equals("65") ? t.order : o;
        }
        return o;
    }

    /** The card in a cardInfo (encrypted "number-cvv-yyyy-mm"): {number, what is wrong with it or null}. */
    private String[] readCard(String cardInfo) {
        String plain = decrypt(cardInfo);
        String[] f = plain == null ? new String[0] : plain.split("-");
        if (f.length != 4) {
            return new String[]{null, "The card data could not be read"};
        }
        String month = new SimpleDateFormat("yyyyMM", Locale.US).format(new Date());
        String error = !luhn(f[0]) ? "Invalid card number"
                : !f[1].matches("[0-9]{3,4}") ? "Invalid CVV"
                : !f[2].matches("[0-9]{4}") || !f[3].matches("0[1-9]|1[0-2]") || (f[2] + f[3]).compareTo(month) < 0
                ? "The card has expired" : null;
        return new String[]{f[0], error};
    }

    /** 12 to 19 digits whose Luhn check sum is a multiple of 10. */
    private static boolean luhn(String number) {
        if (!number.matches("[0-9]{12,19}")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int d = number.charAt(number.length() - 1 - i) - '0';
            sum += i % 2 == 0 ? d : d * 2 > 9 ? d * 2 - 9 : d * 2;
        }
        return sum % 10 == 0;
    }

    /** The bound card with this id (or, byNumber, this number), null if none. */
    private Card card(String idOrNumber, boolean byNumber) {
        for (User u : users.values()) {
            for (Card c : u.cards) {
                if ((byNumber ? c.number : c.id).equals(idOrNumber)) {
                    return c;
                }
            }
        }
        return null;
    }

    /** The user's first card of this bank flag, null if none. */
    private static Card cardOf(User u, String bankFlag) {
        for (Card c : u == null ? new ArrayList<Card>() : u.cards) {
            if (c.bankFlag.equals(bankFlag)) {
                return c;
            }
        }
        return null;
    }

    private User userByToken(String token) {
        for (User u : users.values()) {
            if (u.token.equals(token)) {
                return u;
            }
        }
        return null;
    }

    private static Reply cardReply(int code, String msg, String userId, boolean processing) {
        return result(code, msg, Json.obj("userId", userId, "processing", processing));
    }

    /**
     * GET card pay: oid (of the order's card trace), a new card (cardInfo) or, payerType 2, a bound one
     * (cardId; password, encrypted, when the card asks for it: else code 228). Answers data.userId (the
     * card's owner, "" if it is bound to nobody) and data.processing (the charge is under way: poll).
     */
    private Reply cardPay(Req r) {
        Order o = cardOrder(r.opt("oid"));
        if (o == null) {
            return cardReply(1, "Unknown order", "", false);
        }
        Card card;
        if ("2".equals(r.opt("payerType"))) {
            card = card(r.opt("cardId"), false);
            if (card == null || !card.userId.equals(o.userId)) {
                return cardReply(3, "Unknown card", "", false);
            }
            if (r.opt("password").isEmpty() && card.asksPassword()) {
                return cardReply(228, "Enter the card's password", card.userId, false);
            }
            if (!r.opt("password").isEmpty()) {
                if (!card.password.equals(decrypt(r.params.get("password")))) {
                    return cardReply(4, "Wrong password", card.userId, false);
                }
                card.passwordAt = System.currentTimeMillis();
            }
        } else {
            String[] read = readCard(r.params.get("cardInfo"));
            if (read[1] != null) {
                return cardReply(2, read[1], "", false);
            }
            card = card(read[0], true);
        }
        return cardReply(0, "", card == null ? "" : card.userId, true);
    }

    /** GET card verify: cardInfo. Code 0 when the card is valid and bound to nobody yet. */
    private Reply cardVerify(Req r) {
        String[] read = readCard(r.params.get("cardInfo"));
        return read[1] != null ? result(2, read[1], Json.obj())
                : card(read[0], true) != null ? result(5, "The card is already bound", Json.obj())
                : result(0, "", Json.obj());
    }

    /** GET bindCard: cardInfo, userId (a registered user), password (encrypted, 6 to 20 letters or digits), needPwdType. */
    private Reply bindCard(Req r) {
        User u = users.get(r.opt("userId"));
        String[] read = readCard(r.params.get("cardInfo"));
        String password = decrypt(r.params.get("password"));
        int type = (int) number(r.opt("needPwdType"));
        String error = u == null || u.temp ? "Unknown user" : read[1] != null ? read[1]
                : card(read[0], true) != null ? "The card is already bound"
                : password == null || !password.matches("[0-9a-zA-Z]{6,20}") ? "The password must be 6 to 20 letters or digits"
                : type < 1 || type > 3 ? "Invalid password setting" : null;
        if (error != null) {
            return result(3, error, Json.obj());
        }
        Card card = addCard(u.id, read[0], password, type);
        card.passwordAt = System.currentTimeMillis();
        return result(0, "", Json.obj("cardId", card.id));
    }

    /** GET card list: token (the user's, from the pre-order) or userId. passwordRequired: asked on every payment. */
    private Reply cardList(Req r) {
        User u = users.containsKey(r.opt("userId")) ? users.get(r.opt("userId")) : userByToken(r.opt("token"));
        List<Object> list = new ArrayList<Object>();
        for (Card c : u == null ? new ArrayList<Card>() : u.cards) {
            list.add(Json.obj("cardId", c.id, "lastDigits", c.lastDigits(), "passwordRequired", c.needPwdType == 3,
                    "bankFlag", c.bankFlag));
        }
        return result(u == null ? 1 : 0, u == null ? "Unknown user" : "", Json.obj("cards", Json.arr(list)));
    }

    /** GET unbind: token (the user's), cardNo (the card id), password (encrypted). */
    private Reply unbindCard(Req r) {
        User u = userByToken(r.opt("token"));
        Card c = card(r.opt("cardNo"), false);
        if (u == null || c == null || !u.cards.contains(c)) {
            return result(3, "Unknown card", Json.obj());
        }
        if (!c.password.equals(decrypt(r.params.get("password")))) {
            return result(4, "Wrong password", Json.obj());
        }
        u.cards.remove(c);
        return result(0, "", Json.obj());
    }

    /** GET randomCardNum: uid, cardType (a bank flag). The number of the user's first such card, digits 7 to 10 as '_'. */
    private Reply randomCardNum(Req r) {
        Card c = cardOf(users.get(r.opt("uid")), r.opt("cardType"));
        if (c == null) {
            return result(1, "No bound card of this kind", Json.obj("cardPattern", ""));
        }
        return result(0, "", Json.obj("cardPattern", c.number.substring(0, 6) + "____" + c.number.substring(10)));
    }

    /** GET retrievePwd: uid, bankFlag, cardNum (the blanked digits), password (encrypted). Sets the card's password. */
    private Reply retrievePwd(Req r) {
        Card c = cardOf(users.get(r.opt("uid")), r.opt("bankFlag"));
        String password = decrypt(r.params.get("password"));
        if (c == null || !c.number.substring(6, 10).equals(r.opt("cardNum"))) {
            return result(2, "The card number does not match", Json.obj());
        }
        if (password == null || !password.matches("[0-9a-zA-Z]{6,20}")) {
            return result(3, "The password must be 6 to 20 letters or digits", Json.obj());
        }
        c.password = password;
        c.passwordAt = System.currentTimeMillis();
        return result(0, "", Json.obj());
    }

    /** GET bindingToken: the code shown on the sign-up page that binds the card just paid with. */
    private Reply bindingToken(Req r) {
        return result(0, "", Json.obj("token", "PV" + (++sequence)));
    }

    /** GET agreement: language. The card binding agreement, HTML. */
    private Reply agreement(Req r) {
        return text("<h3>Card binding agreement</h3><p>Your card is kept by the pay server and charged only when you"
                + " pay with it. You can unbind it at any time.</p>", "text/html");
    }

    // ---------------------------------------------------------------- users

    private User newUser(boolean temp) {
        User user = new User(String.valueOf(++sequence));
        user.temp = temp;
        user.name = temp ? "guest" + user.id : null;
        users.put(user.id, user);
        return user;
    }

    private User userByName(String name) {
        for (User u : users.values()) {
            if (u.name != null && u.name.equalsIgnoreCase(name)) {
                return u;
            }
        }
        return null;
    }

    /** The user of a game user id, else of a device (without a game user id); a new temporary one if none. */
    private User userFor(String cpUserId, String deviceId) {
        for (User u : users.values()) {
            if (!cpUserId.isEmpty() ? cpUserId.equals(u.cpUserId) : !deviceId.isEmpty() && deviceId.equals(u.deviceId)) {
                return u;
            }
        }
        User user = newUser(true);
        user.cpUserId = cpUserId.isEmpty() ? null : cpUserId;
        user.deviceId = deviceId;
        return user;
    }

    private static String deviceId(String deviceDetail) {
        Matcher m = Pattern.compile("\"deviceId\"\\s*:\\s*\"([^\"]*)\"").matcher(deviceDetail);
        return m.find() ? m.group(1) : "";
    }

    private static Reply result(int code, String msg, Object data) {
        return json(Json.obj("code", code, "msg", msg, "data", data));
    }

    /** GET getCyUser: moboId (the game's user id). A new game user gets a temporary user. */
    private Reply cyUser(Req r) {
        if (r.opt("moboId").isEmpty()) {
            return result(3, "moboId is required", Json.obj());
        }
        User u = userFor(r.opt("moboId"), "");
        return result(0, "", Json.obj("cyUserId", u.id, "isTemp", u.temp ? 1 : 0, "userName", u.name));
    }

    /** GET reg: userName, password (encrypted), email, country, deviceId, tempUserId. */
    private Reply register(Req r) {
        String name = r.opt("userName"), email = r.opt("email"), password = decrypt(r.params.get("password"));
        String error = !name.matches("[0-9a-zA-Z]{3,15}") ? "The user name must be 3 to 15 letters or digits"
                : userByName(name) != null ? "The user name is already taken"
                : password == null ? "The password could not be read"
                : !password.matches("[0-9a-zA-Z]{6,20}") ? "The password must be 6 to 20 letters or digits"
                : !email.isEmpty() && !validEmail(email) ? "Invalid email" : null;
        if (error != null) {
            return result(error.endsWith("taken") ? 4 : 3, error, Json.obj("cyUserId", ""));
        }
        User u = users.get(r.opt("tempUserId"));
        if (u == null || !u.temp) {
            u = newUser(false);
            u.deviceId = r.opt("deviceId");
        }
        u.temp = false;
        u.name = name;
        u.password = password;
        u.email = email;
        return result(0, "", Json.obj("cyUserId", u.id));
    }

    /**
     * GET login (user centre, LoginRequest): userName, userId, password (encrypted). The orders of userId,
     * when a temporary user, pass to the member, who may then pay them with a bound card.
     */
    private Reply login(Req r) {
        User u = userByName(r.opt("userName")), before = users.get(r.opt("userId"));
        String password = decrypt(r.params.get("password"));
        if (u == null || u.temp || password == null || !password.equals(u.password)) {
            return result(2, "Wrong user name or password", Json.obj("cyUserId", ""));
        }
        for (Order o : orders.values()) {
            o.userId = before != null && before.temp && o.userId.equals(before.id) ? u.id : o.userId;
        }
        return result(0, "", Json.obj("cyUserId", u.id, "userName", u.name, "token", u.token));
    }

    /** GET checkEmailBind: cyUserId. 0 = no email bound, 242 = bound. */
    private Reply checkEmailBind(Req r) {
        User u = users.get(r.opt("cyUserId"));
        if (u == null) {
            return result(1, "Unknown user", Json.obj());
        }
        return result(u.email.isEmpty() ? 0 : 242, "", Json.obj("email", u.email, "userName", u.name));
    }

    /** GET bindEmail: userName, password (plain), email. The stand-in binds at once. */
    private Reply bindEmail(Req r) {
        User u = userByName(r.opt("userName"));
        if (u == null || u.temp || !r.opt("password").equals(u.password)) {
            return result(2, "Wrong user name or password", Json.obj());
        }
        if (!validEmail(r.opt("email"))) {
            return result(3, "Invalid email", Json.obj());
        }
        u.email = r.opt("email");
        return result(0, "Email has been sent", Json.obj());
    }

    /** GET findPassword: cyUserId, email (must be the bound one). */
    private Reply findPassword(Req r) {
        User u = users.get(r.opt("cyUserId"));
        if (u == null || u.email.isEmpty() || !u.email.equalsIgnoreCase(r.opt("email"))) {
            return result(5, "The email is not the one bound to this user", Json.obj());
        }
        return result(0, "An email has been sent", Json.obj());
    }

    /** POST form updatePassword: userName, oldPwd, newPwd (plain). */
    private Reply updatePassword(Req r) {
        User u = userByName(r.opt("userName"));
        if (u == null || u.temp || !r.opt("oldPwd").equals(u.password)) {
            return result(2, "Wrong user name or password", Json.obj());
        }
        if (!r.opt("newPwd").matches("[0-9a-zA-Z]{6,20}")) {
            return result(3, "The password must be 6 to 20 letters or digits", Json.obj());
        }
        u.password = r.opt("newPwd");
        return result(0, "", Json.obj());
    }

    private static boolean validEmail(String email) {
        return email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]{2,}");
    }

    // ---------------------------------------------------------------- wallet, history, support

    /** GET querybalance: cyUserId. */
    private Reply balance(Req r) {
        User u = users.get(r.opt("cyUserId"));
        return u == null ? result(1, "Unknown user", Json.obj("balance", 0)) : result(0, "", Json.obj("balance", u.balance));
    }

    /** GET querytradedetail (purchases) or queryrechargedetail (top-ups): cyUserId, beginTime, endTime ("yyyy-M-d"). */
    private Reply tradeDetail(Req r) {
        boolean recharge = r.path.endsWith("queryrechargedetail.htm");
        long begin = day(r.opt("beginTime")), end = day(r.opt("endTime"));
        if (begin < 0 || end < 0) {
            return result(3, "Invalid time", Json.obj());
        }
        List<Object> list = new ArrayList<Object>();
        for (Order o : orders.values()) {
            long when = day(o.clientOrderTime.split(" ")[0]);
            if (o.userId.equals(r.opt("cyUserId")) && o.recharge == recharge && when >= begin && when <= end) {
                list.add(Json.obj("orderId", o.cyOrderId, "clientOrderTime", o.clientOrderTime,
                        "productName", o.productName, "appName", o.appId, "status", STATUS_NAMES[o.status],
                        "type", o.recharge ? 1 : 0, "receivableAmount", o.amount, "receivableCurrency", o.currency,
                        "receivedAmount", o.receivedAmount, "receivedCurrency", o.currency,
                        "receivableCyToken", o.recharge ? o.coins : genies(o),
                        "receivedCyToken", isPaid(o.status) ? (o.recharge ? o.coins : genies(o)) : 0,
                        "serialId", o.serialId == null ? "" : o.serialId));
            }
        }
        return result(0, "", Json.obj("orders", Json.arr(list)));
    }

    /** "yyyy-M-d" (or with leading zeros) as a comparable number, -1 if it is not a date. */
    private static long day(String date) {
        String[] parts = date.trim().split("-");
        try {
            return parts.length != 3 ? -1
                    : Long.parseLong(parts[0]) * 10000 + Long.parseLong(parts[1]) * 100 + Long.parseLong(parts[2]);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** GET querytradeinfo: serialId. */
    private Reply tradeInfo(Req r) {
        Trace t = traces.get(r.opt("serialId"));
        if (t == null) {
            return result(1, "Unknown serialId", Json.obj("serial", Json.obj()));
        }
        return result(0, "", Json.obj("serial", Json.obj("orderId", t.order.cyOrderId, "serialId", t.serial,
                "channelName", t.channel.name)));
    }

    /** GET faq: a top-level array. */
    private Reply faq(Req r) {
        List<Object> list = new ArrayList<Object>();
        for (int i = 0; i < faqs.size(); i++) {
            list.add(Json.obj("id", i + 1, "question", faqs.get(i)[0], "answer", faqs.get(i)[1]));
        }
        return json(Json.arr(list));
    }

    /** GET customerallquesbyid: cyUserId, userType. A top-level array of the user's questions. */
    private Reply myQuestions(Req r) {
        List<Object> list = new ArrayList<Object>();
        for (Question q : questions) {
            if (q.cyUserId.equals(r.opt("cyUserId"))) {
                list.add(Json.obj("id", q.id, "cyUserId", q.cyUserId, "email", q.email, "isDeal", q.isDeal,
                        "phone", q.phone, "quesDate", q.quesDate, "question", q.question, "answer", q.answer));
            }
        }
        return json(Json.arr(list));
    }

    /** GET createquestion: cyUserId, question, phone, email. Answers [{status:"0"}], "1" if refused. */
    private Reply createQuestion(Req r) {
        if (!users.containsKey(r.opt("cyUserId")) || r.opt("question").trim().isEmpty()) {
            return json(Json.arr(Json.obj("status", "1")));
        }
        Question q = new Question();
        q.id = questions.size() + 1;
        q.cyUserId = r.opt("cyUserId");
        q.question = r.opt("question");
        q.phone = r.opt("phone");
        q.email = r.opt("email");
        q.quesDate = now();
        questions.add(q);
        return json(Json.arr(Json.obj("status", "0")));
    }

    // ---------------------------------------------------------------- helpers

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes(text))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static double number(String text) {
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    private static String esc(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
