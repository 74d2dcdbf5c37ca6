/*
 * The game server's stand-in: passport, product, Google Play order and share paths on one port,
 * state in memory. Billing is not rebuilt: an order is unpaid until a test calls markPaid.
 * Start it with: java stubs/gameserver/GameServer.java 8080
 */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class GameServer {
    static class Account {
        String uid, name, password, token, bound = "";
    }

    static class Order {
        String uid;
        boolean paid, accepted;
    }

    // the product table's columns, as /mproduct/plist and /platform/config/getproduct name them
    private static final String[] PLIST = {"id", "name", "channel", "locale", "title", "desc", "price", "curCode", "curSym", "priceAM"};
    private static final String[] CONFIG = {"productId", "productName", "productChannelName", "localeCode", "title",
        "description", "price", "currencyCode", "currencySymbol", "priceMillion"};
    private static final String[][] PRODUCTS = {
        {"com.game.gem60", "gem60", "googleplay", "en_US", "60 Gems", "A pouch of gems", "0.99", "USD", "$", "990000"},
        {"com.game.gem300", "gem300", "googleplay", "en_US", "300 Gems", "A chest of gems", "4.99", "USD", "$", "4990000"},
        {"com.game.gem60", "gem60", "mycard", "zh_TW", "60 Gems", "A pouch of gems", "30", "TWD", "NT$", "30000000"},
    };
    private static final String MODIFIED = String.valueOf(System.currentTimeMillis());
    private static final Map<String, Account> ACCOUNTS = new HashMap<>();
    private static final Map<String, Order> ORDERS = new HashMap<>();
    private static final List<Map<String, String>> SHARES = new ArrayList<>();
    private static int lastId = 10000;

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
    }

    /** Starts it on the port, 0 for a free one. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", GameServer::handle);
        server.start();
        return server;
    }

    /** Marks an order paid, as the store would once the player paid: only a test calls it. */
    public static synchronized void markPaid(String orderId) {
        ORDERS.get(orderId).paid = true;
    }

    public static synchronized List<Map<String, String>> shares() {
        return new ArrayList<>(SHARES);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> p = new HashMap<>();
        for (String pair : (query + "&" + body).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                p.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        Map<String, Object> answer;
        synchronized (GameServer.class) {
            answer = answer(exchange.getRequestURI().getPath(), p);
        }
        byte[] out = json(answer).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(answer == null ? 404 : 200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private static Map<String, Object> answer(String path, Map<String, String> p) {
        switch (path) {
            case "/platform/passport/register": {
                String name = p.get("account");
                if (empty(name) || empty(p.get("password")) || ACCOUNTS.containsKey(name)) {
                    return reply(1001, "account " + name + " is taken or has no password");
                }
                Account a = account(name, null);
                a.password = p.get("password");
                return reply(0, "", "data", user(a));
            }
            case "/platform/passport/login": {
                String name = p.getOrDefault("account", "");
                int at = name.indexOf('@');
                if (at >= 0 && !name.endsWith("@yk") && !name.endsWith("@google")) {
                    name = name.substring(at + 1) + "@facebook"; // device@facebookid
                }
                Account a = ACCOUNTS.get(name);
                if (a == null || !(p.containsKey("password") ? p.get("password").equals(a.password)
                        : a.token.equals(p.get("token")))) {
                    return reply(1002, "wrong account, password or token");
                }
                return reply(0, "", "data", user(a), "account", a.bound);
            }
            case "/platform/passport/visitor": {
                if (empty(p.get("devicesn"))) {
                    return reply(1003, "devicesn is required");
                }
                Account a = account(p.get("devicesn") + "@yk", null);
                return reply(0, "", "data", user(a), "account", a.bound);
            }
            case "/platform/passport/bind": {
                Account guest = null;
                for (Account a : ACCOUNTS.values()) {
                    guest = a.uid.equals(p.get("uid")) && a.name.endsWith("@yk") ? a : guest;
                }
                String name = p.get("user");
                if (guest == null || !guest.bound.isEmpty() || empty(name) || ACCOUNTS.containsKey(name)) {
                    return reply(1001, "no unbound guest " + p.get("uid") + ", or " + name + " is taken");
                }
                Account a = account(name, guest.uid);
                a.password = p.get("password");
                guest.bound = name;
                return reply(0, "", "data", map("uid", a.uid, "name", name, "token", a.token, "facebook", "", "google", ""));
            }
            case "/platform/passport/thirdlogin": {
                String type = p.get("type");
                String id = p.get("thirdlibid");
                if (empty(id) || !("facebook".equals(type) ? !empty(p.get("accesstoken")) : "google".equals(type))) {
                    return reply(1003, "type, thirdlibid and a facebook accesstoken are required");
                }
                return reply(0, "", "data", user(account(id + "@" + type, null)));
            }
            case "/mproduct/plist": {
                boolean ok = !empty(p.get("app"));
                return ok ? map("r", 0, "d", "", "products", products(PLIST, p.get("locale"),
                        List.of(String.valueOf(p.get("name"))), List.of(""))) : map("r", 1003, "d", "app is required");
            }
            case "/platform/config/getproduct": {
                return empty(p.get("appId")) ? reply(1003, "appId is required") : reply(0, "", "modified", MODIFIED, "data",
                        map("products", products(CONFIG, p.get("locale"), list(p.get("channel")), list(p.get("names")))));
            }
            case "/platform/pay/googlePlayCreateOrder": {
                String product = p.get("productId");
                if (empty(p.get("uid")) || empty(product)) {
                    return reply(1003, "uid and productId are required");
                }
                Order order = new Order();
                order.uid = p.get("uid");
                String orderId = "GP" + (++lastId);
                ORDERS.put(orderId, order);
                return reply(0, "", "orderId", orderId, "isTest", product.startsWith("android.test.") ? 1 : 0);
            }
            case "/platform/pay/googlePlayCallback": {
                String orderId = p.getOrDefault("orderId", "");
                Order order = ORDERS.get(orderId);
                if (order == null || !order.paid) {
                    return reply(1005, "order " + orderId + " is unknown or not paid");
                }
                order.accepted = true;
                return reply(0, "", "orderId", orderId);
            }
            case "/platform/config/checkUserQualification": {
                int has = 0;
                for (Order order : ORDERS.values()) {
                    has = order.accepted && order.uid.equals(p.get("userid")) ? 1 : has;
                }
                return reply(0, "", "isHaveQualification", has);
            }
            case "/platform/activity/share": {
                if (empty(p.get("uid")) || empty(p.get("taskid"))) {
                    return reply(1003, "uid and taskid are required");
                }
                SHARES.add(p);
                return reply(0, "");
            }
            default:
                return null;
        }
    }

    /** The account of that name, made on first use. */
    private static Account account(String name, String uid) {
        Account a = ACCOUNTS.get(name);
        if (a == null) {
            a = new Account();
            a.uid = uid == null ? String.valueOf(++lastId) : uid;
            a.name = name;
            a.token = UUID.randomUUID().toString();
            ACCOUNTS.put(name, a);
        }
        return a;
    }

    /** The products of that locale and those channels, and of those ids or names unless names is [""]. */
    private static List<Object> products(String[] keys, String locale, List<String> channels, List<String> names) {
        List<Object> list = new ArrayList<>();
        for (String[] r : PRODUCTS) {
            if (r[3].equals(locale) && channels.contains(r[2])
                    && (names.equals(List.of("")) || names.contains(r[0]) || names.contains(r[1]))) {
                Map<String, Object> m = map();
                for (int i = 0; i < keys.length; i++) {
                    m.put(keys[i], i == 9 ? Long.valueOf(r[i]) : r[i]);
                }
                list.add(m);
            }
        }
        return list;
    }

    private static List<String> list(String commas) {
        return Arrays.asList(String.valueOf(commas).split(","));
    }

    private static Map<String, Object> user(Account a) {
        return map("uid", a.uid, "account", a.name, "token", a.token);
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private static Map<String, Object> reply(int ret, String error, Object... more) {
        Map<String, Object> m = map("ret", ret, "error", error);
        m.putAll(map(more));
        return m;
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    private static String json(Object v) {
        if (v instanceof Number || v == null) {
            return v == null ? "" : v.toString();
        }
        StringBuilder sb = new StringBuilder();
        if (v instanceof Map || v instanceof List) {
            for (Object o : v instanceof Map ? ((Map<?, ?>) v).entrySet() : (List<?>) v) {
                sb.append(sb.length() == 0 ? "" : ",").append(o instanceof Map.Entry
                        ? json(((Map.Entry<?, ?>) o).getKey()) + ":" + json(((Map.Entry<?, ?>) o).getValue()) : json(o));
            }
            return v instanceof Map ? "{" + sb + "}" : "[" + sb + "]";
        }
        for (char c : v.toString().toCharArray()) {
            sb.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return "\"" + sb + "\"";
    }
}
