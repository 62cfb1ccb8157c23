// Stand-in for the orders backend that the app talks to (the real one can't be had here).
// JDK only, state in memory: per device a key, coins, push token and orders.
// Start: java stubs/OrdersBackend.java PORT   (listens on 127.0.0.1:PORT)
// Having no delivery provider, it counts an order as delivered once it is placed.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OrdersBackend {

    static class Order {
        int id;
        String type;
        int amount;
        String link;
        boolean reported;
    }

    static class Device {
        String key = String.format("%032x", new BigInteger(128, new SecureRandom()));
        boolean registered;
        int coins;
        String fcm_token = "";
        List<Order> orders = new ArrayList<>();
    }

    static final Map<String, Device> devices = new HashMap<>();
    static int last_order_id = 0;

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/buy/", OrdersBackend::handle);
        server.start();
        System.out.println("Orders backend stand-in on http://127.0.0.1:" + args[0]);
    }

    static void handle(HttpExchange exchange) throws IOException {
        exchange.getRequestBody().readAllBytes();
        byte[] reply = answer(exchange.getRequestURI().getPath(), query(exchange.getRequestURI().getRawQuery())).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return q;
    }

    static synchronized String answer(String path, Map<String, String> q) {
        String d = q.getOrDefault("d", "");
        String h = q.getOrDefault("h", "");
        Device device = devices.get(d);
        switch (path) {
            case "/buy/count.php": {
                if (!h.equals(md5(d + q.get("s")))) return "error";
                device = devices.computeIfAbsent(d, x -> new Device());
                int reported = (int) device.orders.stream().filter(o -> o.reported).count();
                return String.join("Z", "" + devices.size(), "" + (device.registered ? 1 : 0), "" + device.coins,
                        "" + device.orders.size(), "" + reported, "" + last_order_id, device.key);
            }
            case "/buy/init.php": {
                if (device == null || !h.equals(md5(d + device.key))) return "{\"error\":\"bad hash\"}";
                boolean first = !device.registered;
                if (first) {
                    device.registered = true;
                    device.coins = 100;
                }
                device.fcm_token = q.getOrDefault("fcm_token", "");
                return "{\"data\":{\"first_registration\":" + first + ",\"coins\":" + device.coins + "}}";
            }
            case "/buy/reedem.php": {
                if (device == null || !device.registered || !h.equals(md5(d + device.key))) return "{\"error\":\"bad hash\"}";
                String type = q.getOrDefault("type", "");
                int price = type.equals("likes") ? 1 : type.equals("followers") ? 10 : 0;
                if (price == 0) return "{\"error\":\"unknown type\"}";
                int amount;
                try {
                    amount = Integer.parseInt(q.getOrDefault("amount", ""));
                } catch (NumberFormatException e) {
                    amount = 0;
                }
                if (amount <= 0) return "{\"error\":\"bad amount\"}";
                if (q.getOrDefault("link", "").isEmpty()) return "{\"error\":\"no link\"}";
                if ((long) amount * price > device.coins) return "{\"error\":\"not enough coins\"}";
                Order order = new Order();
                order.id = ++last_order_id;
                order.type = type;
                order.amount = amount;
                order.link = q.get("link");
                device.orders.add(order);
                device.coins -= amount * price;
                return "{\"order_id\":" + order.id + ",\"coins\":" + device.coins + "}";
            }
            case "/buy/check.php": {
                if (!h.equals(md5(d + "2332"))) return "{\"error\":\"bad hash\"}";
                for (Order order : device == null ? new ArrayList<Order>() : device.orders) {
                    if (!order.reported) {
                        order.reported = true;
                        return "{\"data\":{\"order_number\":\"" + order.id + "\",\"order_cnt\":\"" + order.amount + "\",\"order_type\":\"" + order.type + "\"}}";
                    }
                }
                return "{\"data\":{}}";
            }
            default:
                return "{\"error\":\"unknown call\"}";
        }
    }

    static String md5(String s) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
