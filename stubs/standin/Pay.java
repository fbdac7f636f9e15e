// Part of the stand-in server (see StandInServer): the game's pay server. It sells each app's
// products (PRODUCTS): an order for a signed-in player (getorder.ashx), the Google Play receipt
// check that delivers an order once (googleplay/callback.ashx, signatures checked with
// PlayKey), the web charge page (charge.ashx, where the player pays for a product on the web
// and the page goes to txwysdk://paid for the SDK) and the product list of web payment
// (inventory.ashx); lablog.php takes the SDK's purchase log. Orders are kept in memory.
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

final class Pay {
    /** Seconds between the SDK's remedy attempts, as getorder.ashx tells them. */
    static final int INTERVAL = 30;
    /** App id to its products: id to {price, currency}. */
    static final Map<String, Map<String, String[]>> PRODUCTS = new HashMap<>();

    static {
        Map<String, String[]> products = new LinkedHashMap<>();
        products.put("gems_60", new String[]{"30", "TWD"});
        products.put("gems_330", new String[]{"150", "TWD"});
        PRODUCTS.put("10001", products);
    }

    private static final class Order {
        final String appid;
        final String product;
        boolean delivered;

        Order(String appid, String product) {
            this.appid = appid;
            this.product = product;
        }
    }

    private static final Map<String, Order> ORDERS = new HashMap<>();
    private static final Set<String> DELIVERED_PURCHASES = new HashSet<>();
    private static int lastOrder;

    private Pay() {
    }

    static void register() {
        StandInServer.route("/srv/getorder.ashx", Pay::getOrder);
        StandInServer.route("/pay/googleplay/callback.ashx", Pay::googlePlay);
        StandInServer.route("/lablog.php", request -> new StandInServer.Reply(200, "text/plain", "ok"));
        StandInServer.route("/charge.ashx", Pay::charge);
        StandInServer.route("/inventory.ashx", request -> {
            Map<String, String[]> products = PRODUCTS.get(request.get("appid"));
            if (!request.signed() || products == null) {
                return StandInServer.Reply.json(new JSONObject().put("ret", 1).put("msg", "unknown app"));
            }
            JSONArray list = new JSONArray();
            for (Map.Entry<String, String[]> product : products.entrySet()) {
                list.put(new JSONObject().put("sku", product.getKey())
                        .put("amount", Integer.parseInt(product.getValue()[0])).put("currency", product.getValue()[1]));
            }
            return StandInServer.Reply.json(new JSONObject().put("ret", 0).put("products", list));
        });
    }

    private static JSONObject refuse(int ret, String msg) throws Exception {
        return new JSONObject().put("ret", ret).put("msg", msg);
    }

    private static StandInServer.Reply getOrder(StandInServer.Request request) throws Exception {
        Map<String, String[]> products = PRODUCTS.get(request.get("gameId"));
        Accounts.Account account = Accounts.byUid(parseInt(request.get("passportid")));
        if (!request.signed() || products == null) {
            return StandInServer.Reply.json(refuse(1, "unknown app or bad signature"));
        }
        if (account == null || account.sid.isEmpty()) {
            return StandInServer.Reply.json(refuse(2, "please sign in"));
        }
        if (!products.containsKey(request.get("pid"))) {
            return StandInServer.Reply.json(refuse(3, "unknown product"));
        }
        String orderId = place(new Order(request.get("gameId"), request.get("pid")));
        return StandInServer.Reply.json(new JSONObject().put("ret", 0).put("msg", orderId).put("interval", INTERVAL));
    }

    /** Keeps the order under the next order id, which it returns. */
    private static String place(Order order) {
        synchronized (ORDERS) {
            String orderId = String.format("XD%08d", ++lastOrder);
            ORDERS.put(orderId, order);
            return orderId;
        }
    }

    /** Delivers the order that the purchase's payload names, once, when Google Play signed the purchase. */
    private static StandInServer.Reply googlePlay(StandInServer.Request request) throws Exception {
        if (!request.signed()) {
            return StandInServer.Reply.json(refuse(1, "bad signature"));
        }
        JSONObject receipt = new JSONObject(request.get("receipt"));
        String data = receipt.optString("INAPP_PURCHASE_DATA");
        if (!PlayKey.verify(data, receipt.optString("INAPP_DATA_SIGNATURE"))) {
            return StandInServer.Reply.json(refuse(4, "the receipt is not Google Play's"));
        }
        JSONObject purchase = new JSONObject(data);
        String orderId = new JSONObject(purchase.optString("developerPayload", "{}")).optString("orderid");
        synchronized (ORDERS) {
            Order order = ORDERS.get(orderId);
            if (order == null || !order.product.equals(purchase.optString("productId"))) {
                return StandInServer.Reply.json(refuse(5, "unknown order"));
            }
            if (order.delivered || !DELIVERED_PURCHASES.add(purchase.optString("purchaseToken"))) {
                return StandInServer.Reply.json(refuse(6, "already delivered"));
            }
            order.delivered = true;
            String[] price = PRODUCTS.get(order.appid).get(order.product);
            return StandInServer.Reply.json(new JSONObject().put("ret", 0).put("msg", "")
                    .put("price", price[0]).put("currency", price[1]).put("storeReview", 0));
        }
    }

    /**
     * The web charge page of a signed-in player: the app's products, each a link to pay for it on
     * the web ("pay"). A paid product is an order paid once; the page then goes to txwysdk://paid.
     */
    private static StandInServer.Reply charge(StandInServer.Request request) {
        Accounts.Account account = Accounts.byToken(request.get("token"));
        Map<String, String[]> products = PRODUCTS.get(request.get("t"));
        if (account == null || account.uid != parseInt(request.get("passportid")) || products == null) {
            return new StandInServer.Reply(403, "text/html; charset=utf-8", "<html><body>Please sign in again.</body></html>");
        }
        if (products.containsKey(request.get("pay"))) {
            Order order = new Order(request.get("t"), request.get("pay"));
            order.delivered = true;
            String orderId = place(order);
            String link = "txwysdk://paid?order=" + orderId;
            return new StandInServer.Reply(200, "text/html; charset=utf-8", "<html><body><p>Order " + orderId
                    + " is paid.</p><a href=\"" + link + "\">Back to the game</a><script>location.href = '"
                    + link + "';</script></body></html>");
        }
        StringBuilder page = new StringBuilder("<html><body><h1>" + account.username + ", server "
                + request.get("s") + "</h1><ul>");
        for (Map.Entry<String, String[]> product : products.entrySet()) {
            page.append("<li><a href=\"").append(request.path).append('?').append(request.signedText).append("&pay=").append(product.getKey())
                    .append("\">").append(product.getKey()).append(": ").append(product.getValue()[0]).append(' ')
                    .append(product.getValue()[1]).append("</a></li>");
        }
        return new StandInServer.Reply(200, "text/html; charset=utf-8", page.append("</ul></body></html>").toString());
    }

    private static int parseInt(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
