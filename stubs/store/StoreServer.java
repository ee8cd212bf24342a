/*
 * StoreServer: a STAND-IN for the online store's HTTP API server that the Tormelio shop app talks
 * to. It is not the real store server; it is a small, self-contained replacement for development
 * and tests, written against the routes that ApiRoutes names and the JSON members the app reads.
 *
 * - JDK only (com.sun.net.httpserver), in package store; it runs as a single-file program:
 *       java stubs/store/StoreServer.java [port]        (from the repo root; default port 8080)
 *   and tests can start it in-process with StoreServer.start(0).
 * - Answers GET/POST /index.php?route=<route>&api_token=<t>[&...] with JSON computed from its own
 *   in-memory state; parameters come from the query string and from a url-encoded form body.
 * - Serves the catalogue images as GET /image/<path> (files under <data>/image/).
 * - The catalogue comes from <data>/catalogue.tsv (format described at the top of that file).
 *   <data> is the system property "store.data", default "stubs/store" (relative to the working dir).
 * - The API key accepted by api/login is the system property "store.apiKey", default below (equal
 *   to the app's string resource api_key).
 * - Error answers are {"error": "..."} (or {"status": "error", ...} where the app reads "status")
 *   and never contain the word "success", which the app looks for in the body.
 * - sendOtp stands in for the SMS gateway: the code is printed on the console and kept for
 *   verifyPhone (tests read it with otpFor).
 */

package store;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

public class StoreServer {

    // ---- Settings of the stand-in -------------------------------------------------------------
    static final String API_USER = "apiuser";
    static final String DEFAULT_API_KEY = "tormelio-store-key";
    static final String CURRENCY = "\u20b9"; // rupee sign
    static final String TAX1_TITLE = "CGST (2.5%)";
    static final BigDecimal TAX1_RATE = new BigDecimal("0.025");
    static final String TAX2_TITLE = "SGST (2.5%)";
    static final BigDecimal TAX2_RATE = new BigDecimal("0.025");
    static final BigDecimal SHIPPING_RATE = new BigDecimal("50.00");
    static final String SHIPPING_CODE = "flat.flat", SHIPPING_TITLE = "Flat Shipping Rate";
    static final String PAYMENT_CODE = "cod", PAYMENT_TITLE = "Cash On Delivery";
    static final Map<Integer, String> STATUSES = new TreeMap<>(Map.of(
            1, "Pending", 2, "Processing", 3, "Shipped", 5, "Complete",
            7, "Canceled", 15, "Processed", 18, "Return Requested"));
    static final int PENDING = 1;

    // ---- Data -----------------------------------------------------------------------------------
    record Category(String id, String name, String image) {}
    record Product(String id, String categoryId, String name, BigDecimal price, int stock, String image, String description) {}
    record Banner(String title, String image) {}
    record Customer(String id, String firstname, String lastname, String email, String telephone, String salt, String hash) {}
    record History(int statusId, String comment, Date date) {}

    static final class Line {
        final String cartId; final Product product; int quantity;
        Line(String cartId, Product product, int quantity) { this.cartId = cartId; this.product = product; this.quantity = quantity; }
    }

    static final class Session {
        final Map<String, Line> cart = new LinkedHashMap<>(); // by cart_id
        Map<String, String> paymentAddress, shippingAddress, customer;
        String paymentMethod, shippingMethod;
    }

    record Order(String id, String customerId, Date added, BigDecimal total, List<Map<String, Object>> products, List<History> histories) {}

    private final Path dataDir;
    private final String apiKey;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Category> categories = new LinkedHashMap<>();
    private final Map<String, Product> products = new LinkedHashMap<>();
    private final List<Banner> banners = new ArrayList<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, String> otps = new HashMap<>();          // phone -> pending code
    private final Set<String> verifiedPhones = new HashSet<>();
    private final Map<String, Customer> customers = new LinkedHashMap<>(); // by customer_id
    private final Map<String, Order> orders = new LinkedHashMap<>();       // by order_id
    private int nextCustomerId = 1, nextOrderId = 1, nextCartId = 1;
    private HttpServer server;
    private ExecutorService executor;

    private StoreServer(Path dataDir, String apiKey) {
        this.dataDir = dataDir;
        this.apiKey = apiKey;
        loadCatalogue(dataDir.resolve("catalogue.tsv"));
    }

    // ---- Public API (for tests and standalone runs) ---------------------------------------------

    /** Starts a stand-in on 127.0.0.1:port (0 = a free port) and returns it. */
    public static StoreServer start(int port) {
        StoreServer s = new StoreServer(Path.of(System.getProperty("store.data", "stubs/store")),
                System.getProperty("store.apiKey", DEFAULT_API_KEY));
        try {
            s.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        s.executor = Executors.newFixedThreadPool(4, r -> { Thread t = new Thread(r, "store-stub"); t.setDaemon(true); return t; });
        s.server.setExecutor(s.executor);
        s.server.createContext("/", s::handle);
        s.server.start();
        return s;
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The code last sent to this phone and not yet used, or null. */
    public synchronized String otpFor(String phone) { return otps.get(phone == null ? null : phone.trim()); }

    /** Appends a history entry with a chosen date (e.g. a Complete entry some days ago). */
    public synchronized void addHistory(String orderId, int statusId, Date when) {
        Order o = orders.get(orderId);
        if (o == null) throw new IllegalArgumentException("unknown order " + orderId);
        if (!STATUSES.containsKey(statusId)) throw new IllegalArgumentException("unknown order status " + statusId);
        o.histories().add(new History(statusId, "", new Date(when.getTime())));
    }

    public static void main(String[] args) {
        StoreServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Store stand-in listening: API root http://127.0.0.1:" + s.port()
                + "/index.php?route=  images http://127.0.0.1:" + s.port() + "/image/");
    }

    // ---- HTTP plumbing --------------------------------------------------------------------------

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
            if (path.startsWith("/image/") && (method.equals("GET") || method.equals("HEAD"))) {
                serveImage(ex, path.substring("/image/".length()));
                return;
            }
            if (!path.equals("/index.php")) { send(ex, 404, "text/plain; charset=utf-8", bytes("not found")); return; }
            if (!method.equals("GET") && !method.equals("POST")) { sendJson(ex, 405, err("method not allowed")); return; }
            Map<String, String> query = parseForm(ex.getRequestURI().getRawQuery());
            Map<String, String> params = new HashMap<>(query);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            try (InputStream in = ex.getRequestBody()) {
                String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                if (type == null || type.toLowerCase(Locale.ROOT).startsWith("application/x-www-form-urlencoded"))
                    params.putAll(parseForm(body));
            }
            String host = ex.getRequestHeaders().getFirst("Host");
            String imageBase = "http://" + (host != null ? host : "127.0.0.1:" + port()) + "/image/";
            Object answer = route(query.getOrDefault("route", ""), query.get("api_token"), params, imageBase);
            if (answer == null) sendJson(ex, 404, err("unknown route"));
            else sendJson(ex, 200, answer);
        } catch (RuntimeException e) {
            e.printStackTrace();
            sendJson(ex, 500, err("internal error: " + e));
        } finally {
            ex.close();
        }
    }

    private void serveImage(HttpExchange ex, String rel) throws IOException {
        Path root = dataDir.resolve("image").toAbsolutePath().normalize();
        Path file = root.resolve(rel).normalize(); // rel comes from getPath(), already %-decoded
        if (!file.startsWith(root) || !Files.isRegularFile(file)) {
            send(ex, 404, "text/plain; charset=utf-8", bytes("not found"));
            return;
        }
        String name = file.getFileName().toString().toLowerCase(Locale.ROOT);
        String type = name.endsWith(".png") ? "image/png" : name.matches(".*\\.jpe?g") ? "image/jpeg" : "application/octet-stream";
        send(ex, 200, type, Files.readAllBytes(file));
    }

    private static void sendJson(HttpExchange ex, int code, Object answer) throws IOException {
        send(ex, code, "application/json; charset=utf-8", bytes(json(answer)));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(code, head ? -1 : body.length);
        if (!head) try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    private static Map<String, String> parseForm(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    // ---- Routing --------------------------------------------------------------------------------

    private synchronized Object route(String route, String token, Map<String, String> p, String imageBase) {
        return switch (route) {
            case "api/login" -> login(p);
            case "api/login/sendOtp" -> sendOtp(p);
            case "api/login/verifyPhone" -> verifyPhone(p);
            case "api/login/register" -> register(p);
            case "api/customer/login" -> customerLogin(p);
            case "api/product/categories" -> obj("success", obj("categories", categoryList()));
            case "api/product/banner" -> obj("success", obj("products", bannerList()));
            case "api/product/getByCategory" -> byCategory(p.getOrDefault("path", "0"), imageBase);
            case "api/product/search" -> search(p.getOrDefault("search", ""), imageBase);
            case "api/product/getProduct" -> product(p.get("product_id"));
            case "api/cart/add" -> withSession(token, s -> cartAdd(s, p));
            case "api/cart/products" -> withSession(token, s -> cartView(s, imageBase));
            case "api/cart/remove" -> withSession(token, s -> cartRemove(s, p.get("key")));
            case "api/payment/address" -> withSession(token, s -> address(s, p, true));
            case "api/shipping/address" -> withSession(token, s -> address(s, p, false));
            case "api/payment/methods" -> withSession(token, this::paymentMethods);
            case "api/shipping/methods" -> withSession(token, this::shippingMethods);
            case "api/payment/method" -> withSession(token, s -> setPaymentMethod(s, p.get("payment_method")));
            case "api/shipping/method" -> withSession(token, s -> setShippingMethod(s, p.get("shipping_method")));
            case "api/customer" -> withSession(token, s -> setCustomer(s, p));
            case "api/order/add" -> withSession(token, s -> addOrder(s, p.get("customer_id")));
            case "api/order/getMyOrders" -> withSession(token, s -> myOrders(p.get("customer_id")));
            case "api/order/details" -> withSession(token, s -> orderDetails(p.get("order_id")));
            case "api/order/history" -> withSession(token, s -> orderHistory(p));
            default -> null;
        };
    }

    private Object withSession(String token, Function<Session, Object> action) {
        Session s = token == null ? null : sessions.get(token);
        return s == null ? err("Warning: You do not have permission to access the API (unknown api_token)!") : action.apply(s);
    }

    // ---- Session, OTP, accounts -----------------------------------------------------------------

    private Object login(Map<String, String> p) {
        if (!API_USER.equals(p.get("username")) || !apiKey.equals(p.get("key")))
            return err("Warning: Incorrect API user or key!");
        String token = hex(16);
        sessions.put(token, new Session());
        return obj("success", "Success: API session started!", "api_token", token);
    }

    private Object sendOtp(Map<String, String> p) {
        String phone = trim(p.get("phone"));
        if (phone.isEmpty()) return obj("status", "error", "error", "Phone number required!");
        String code = String.format("%06d", random.nextInt(1_000_000));
        otps.put(phone, code);
        System.out.println("[store stand-in] SMS to " + phone + ": your OTP is " + code);
        return obj("status", "success", "message", "OTP sent to " + phone);
    }

    private Object verifyPhone(Map<String, String> p) {
        String phone = trim(p.get("phone")), code = otps.get(phone);
        if (phone.isEmpty() || code == null || !code.equals(trim(p.get("otp"))))
            return obj("status", "error", "error", "Invalid OTP for this phone number!");
        otps.remove(phone);
        verifiedPhones.add(phone);
        return obj("status", "success", "message", "Phone number verified");
    }

    private Object register(Map<String, String> p) {
        String phone = trim(p.get("telephone")), email = trim(p.get("email")), pass = p.getOrDefault("password", "");
        String problem = !verifiedPhones.contains(phone) ? "Telephone number is not verified!"
                : trim(p.get("firstname")).isEmpty() ? "First name required!"
                : !validEmail(email) ? "E-Mail address does not appear to be valid!"
                : findCustomer(email) != null ? "E-Mail address is already registered!"
                : pass.isEmpty() ? "Password required!"
                : !pass.equals(p.get("confirm")) ? "Password confirmation does not match password!"
                : !"1".equals(p.get("agree")) ? "You must agree to the Privacy Policy!" : null;
        if (problem != null) return obj("status", "error", "error", "Warning: " + problem);
        String id = String.valueOf(nextCustomerId++), salt = hex(8);
        customers.put(id, new Customer(id, trim(p.get("firstname")), trim(p.get("lastname")), email, phone, salt, hash(salt, pass)));
        verifiedPhones.remove(phone);
        return obj("status", "success", "customer_id", id);
    }

    private Object customerLogin(Map<String, String> p) {
        Customer c = findCustomer(trim(p.get("email")));
        if (c == null || !c.hash().equals(hash(c.salt(), p.getOrDefault("password", ""))))
            return obj("status", "error", "error", "Warning: No match for E-Mail Address and/or Password.");
        return obj("status", "success", "customer", obj("customer_id", c.id(), "firstname", c.firstname(),
                "lastname", c.lastname(), "email", c.email(), "telephone", c.telephone()));
    }

    private Customer findCustomer(String email) {
        for (Customer c : customers.values()) if (c.email().equalsIgnoreCase(email)) return c;
        return null;
    }

    // ---- Catalogue ------------------------------------------------------------------------------

    private List<Object> categoryList() {
        List<Object> list = new ArrayList<>();
        for (Category c : categories.values()) list.add(obj("category_id", c.id(), "name", c.name(), "image", c.image()));
        return list;
    }

    private List<Object> bannerList() {
        List<Object> list = new ArrayList<>();
        for (Banner b : banners) list.add(obj("title", b.title(), "image", b.image()));
        return list;
    }

    private Object byCategory(String path, String imageBase) {
        String id = trim(path).isEmpty() ? "0" : trim(path).substring(trim(path).lastIndexOf('_') + 1); // "1_2" -> "2"
        List<Object> list = new ArrayList<>();
        for (Product pr : products.values())
            if (id.equals("0") || pr.categoryId().equals(id)) list.add(listItem(pr, imageBase));
        return obj("products", list);
    }

    private Object search(String text, String imageBase) {
        String needle = trim(text).toLowerCase(Locale.ROOT);
        List<Object> list = new ArrayList<>();
        if (!needle.isEmpty())
            for (Product pr : products.values())
                if (pr.name().toLowerCase(Locale.ROOT).contains(needle)) list.add(listItem(pr, imageBase));
        return obj("products", list);
    }

    private Object listItem(Product pr, String imageBase) {
        return obj("product_id", pr.id(), "name", pr.name(), "thumb", imageBase + pr.image(), "tax", money(pr.price()));
    }

    private Object product(String id) {
        Product pr = id == null ? null : products.get(id.trim());
        if (pr == null) return err("Product not found!");
        return obj("product", obj("product_id", pr.id(), "name", pr.name(), "description", escapeHtml(pr.description()),
                "quantity", String.valueOf(pr.stock()), "price", amount(pr.price()), "image", pr.image()));
    }

    // ---- Cart -----------------------------------------------------------------------------------

    private Object cartAdd(Session s, Map<String, String> p) {
        Product pr = products.get(trim(p.get("product_id")));
        if (pr == null) return err("Product not found!");
        int qty;
        try { qty = Integer.parseInt(trim(p.get("quantity"))); } catch (NumberFormatException e) { return err("Quantity must be a whole number!"); }
        if (qty < 1) return err("Quantity must be at least 1!");
        Line line = null;
        for (Line l : s.cart.values()) if (l.product == pr) line = l;
        int wanted = (line == null ? 0 : line.quantity) + qty;
        if (wanted > pr.stock()) return err("Warning: only " + pr.stock() + " of " + pr.name() + " in stock!");
        if (line == null) {
            line = new Line(String.valueOf(nextCartId++), pr, 0);
            s.cart.put(line.cartId, line);
        }
        line.quantity = wanted;
        return obj("success", "Success: You have modified your shopping cart!");
    }

    private Object cartRemove(Session s, String cartId) {
        if (cartId == null || s.cart.remove(cartId.trim()) == null) return err("No such item in the cart!");
        return obj("success", "Success: You have modified your shopping cart!");
    }

    /** Sub-total, the two tax lines and the total (before shipping), from the cart's lines. */
    private static BigDecimal[] cartTotals(Session s) {
        BigDecimal sub = BigDecimal.ZERO;
        for (Line l : s.cart.values()) sub = sub.add(l.product.price().multiply(BigDecimal.valueOf(l.quantity)));
        sub = amount(sub);
        BigDecimal t1 = amount(sub.multiply(TAX1_RATE)), t2 = amount(sub.multiply(TAX2_RATE));
        return new BigDecimal[] {sub, t1, t2, sub.add(t1).add(t2)};
    }

    private Object cartView(Session s, String imageBase) {
        List<Object> lines = new ArrayList<>();
        for (Line l : s.cart.values())
            lines.add(obj("cart_id", l.cartId, "product_id", l.product.id(), "name", l.product.name(),
                    "thumb", imageBase + l.product.image(), "quantity", String.valueOf(l.quantity),
                    "price", money(l.product.price()), "total", money(l.product.price().multiply(BigDecimal.valueOf(l.quantity)))));
        BigDecimal[] t = cartTotals(s);
        String[] titles = {"Sub-Total", TAX1_TITLE, TAX2_TITLE, "Total"};
        List<Object> totals = new ArrayList<>();
        for (int i = 0; i < 4; i++) totals.add(obj("title", titles[i], "text", money(t[i]), "amount", t[i]));
        return obj("products", lines, "totals", totals, "shipping", obj("code", SHIPPING_CODE,
                "text", amount(SHIPPING_RATE).toPlainString(), "amount", amount(SHIPPING_RATE), "description", SHIPPING_TITLE));
    }

    // ---- Checkout -------------------------------------------------------------------------------

    private Object address(Session s, Map<String, String> p, boolean payment) {
        Map<String, String> a = new LinkedHashMap<>();
        for (String f : List.of("firstname", "lastname", "address_1", "city", "country_id", "zone_id")) {
            String v = trim(p.get(f));
            if (v.isEmpty() && !f.equals("lastname")) return err("Warning: " + f + " is required!");
            a.put(f, v);
        }
        if (payment) { s.paymentAddress = a; s.paymentMethod = null; }
        else { s.shippingAddress = a; s.shippingMethod = null; }
        return obj("success", "Success: You have changed " + (payment ? "payment" : "shipping") + " address!");
    }

    private Object paymentMethods(Session s) {
        if (s.paymentAddress == null) return err("Warning: Payment address required!");
        return obj("payment_methods", obj(PAYMENT_CODE, obj("code", PAYMENT_CODE, "title", PAYMENT_TITLE, "terms", "", "sort_order", "5")));
    }

    private Object shippingMethods(Session s) {
        if (s.shippingAddress == null) return err("Warning: Shipping address required!");
        String[] code = SHIPPING_CODE.split("\\.");
        return obj("shipping_methods", obj(code[0], obj("title", "Flat Rate", "quote", obj(code[1], obj("code", SHIPPING_CODE,
                "title", SHIPPING_TITLE, "cost", amount(SHIPPING_RATE), "text", money(SHIPPING_RATE))), "sort_order", "1")));
    }

    private Object setPaymentMethod(Session s, String code) {
        if (s.paymentAddress == null) return err("Warning: Payment address required!");
        if (!PAYMENT_CODE.equals(trim(code))) return err("Warning: Payment method required!");
        s.paymentMethod = PAYMENT_CODE;
        return obj("success", "Success: You have changed payment method!");
    }

    private Object setShippingMethod(Session s, String code) {
        if (s.shippingAddress == null) return err("Warning: Shipping address required!");
        if (!SHIPPING_CODE.equals(trim(code))) return err("Warning: Shipping method required!");
        s.shippingMethod = SHIPPING_CODE;
        return obj("success", "Success: You have changed shipping method!");
    }

    private Object setCustomer(Session s, Map<String, String> p) {
        if (trim(p.get("firstname")).isEmpty()) return err("Warning: First name required!");
        if (!validEmail(trim(p.get("email")))) return err("Warning: E-Mail address does not appear to be valid!");
        s.customer = new LinkedHashMap<>();
        for (String f : List.of("firstname", "lastname", "email", "telephone")) s.customer.put(f, trim(p.get(f)));
        return obj("success", "Success: You have modified customers!");
    }

    private Object addOrder(Session s, String customerId) {
        String problem = customerId == null || !customers.containsKey(customerId.trim()) ? "Unknown customer_id!"
                : s.cart.isEmpty() ? "Cart is empty!"
                : s.paymentAddress == null ? "Payment address required!"
                : s.shippingAddress == null ? "Shipping address required!"
                : s.paymentMethod == null ? "Payment method required!"
                : s.shippingMethod == null ? "Shipping method required!"
                : s.customer == null ? "Customer details required!" : null;
        if (problem != null) return err("Warning: " + problem);
        List<Map<String, Object>> lines = new ArrayList<>();
        for (Line l : s.cart.values())
            lines.add(obj("product_id", l.product.id(), "name", l.product.name(), "quantity", String.valueOf(l.quantity),
                    "price", amount(l.product.price()).toPlainString(),
                    "total", amount(l.product.price().multiply(BigDecimal.valueOf(l.quantity))).toPlainString()));
        String id = String.valueOf(nextOrderId++);
        Date now = new Date();
        orders.put(id, new Order(id, customerId.trim(), now, cartTotals(s)[3].add(amount(SHIPPING_RATE)), lines,
                new ArrayList<>(List.of(new History(PENDING, "", now)))));
        s.cart.clear();
        return obj("success", "Success: new order placed with ID " + id + "!", "order_id", id);
    }

    // ---- Orders ---------------------------------------------------------------------------------

    private Object myOrders(String customerId) {
        if (customerId == null || customerId.isBlank()) return err("customer_id required!");
        List<Object> list = new ArrayList<>();
        for (Order o : orders.values())
            if (o.customerId().equals(customerId.trim()))
                list.add(0, obj("order_id", o.id(), "total", o.total(), "order_status", statusName(o),
                        "date_added", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(o.added()))); // newest first
        return obj("orders", list);
    }

    private Object orderDetails(String orderId) {
        Order o = orderId == null ? null : orders.get(orderId.trim());
        if (o == null) return err("Order not found!");
        List<Object> hist = new ArrayList<>();
        for (History h : o.histories())
            hist.add(obj("status", STATUSES.get(h.statusId()), "comment", h.comment(),
                    "date_added", new SimpleDateFormat("dd/MM/yyyy").format(h.date())));
        return obj("order_id", o.id(), "order_status", statusName(o), "total", o.total(), "products", o.products(), "histories", hist);
    }

    private Object orderHistory(Map<String, String> p) {
        Order o = orders.get(trim(p.get("order_id")));
        if (o == null) return err("Order not found!");
        int status;
        try { status = Integer.parseInt(trim(p.get("order_status_id"))); } catch (NumberFormatException e) { status = -1; }
        if (!STATUSES.containsKey(status)) return err("Unknown order status!");
        o.histories().add(new History(status, trim(p.get("comment")), new Date()));
        return obj("success", "Success: You have modified orders!");
    }

    private static String statusName(Order o) { return STATUSES.get(o.histories().get(o.histories().size() - 1).statusId()); }

    // ---- Catalogue file -------------------------------------------------------------------------

    private void loadCatalogue(Path file) {
        List<String> lines;
        try { lines = Files.readAllLines(file, StandardCharsets.UTF_8); } catch (IOException e) { throw new UncheckedIOException(e); }
        for (int n = 0; n < lines.size(); n++) {
            String line = lines.get(n);
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\t", -1);
            try {
                switch (f[0]) {
                    case "category" -> { need(f, 4); categories.put(f[1], new Category(f[1], f[2], f[3])); }
                    case "product" -> {
                        need(f, 8);
                        if (!categories.containsKey(f[2])) throw new IllegalArgumentException("unknown category " + f[2]);
                        products.put(f[1], new Product(f[1], f[2], f[3], new BigDecimal(f[4]), Integer.parseInt(f[5]), f[6], f[7]));
                    }
                    case "banner" -> { need(f, 3); banners.add(new Banner(f[1], f[2])); }
                    default -> throw new IllegalArgumentException("unknown record type " + f[0]);
                }
            } catch (RuntimeException e) {
                throw new IllegalStateException(file + " line " + (n + 1) + ": " + e.getMessage(), e);
            }
        }
    }

    private static void need(String[] f, int n) {
        if (f.length != n) throw new IllegalArgumentException("expected " + n + " tab-separated fields, got " + f.length);
    }

    // ---- Small helpers --------------------------------------------------------------------------

    private static BigDecimal amount(BigDecimal x) { return x.setScale(2, RoundingMode.HALF_UP); }
    private static String money(BigDecimal x) { return CURRENCY + amount(x).toPlainString(); }
    private static String trim(String s) { return s == null ? "" : s.trim(); }
    private static byte[] bytes(String s) { return s.getBytes(StandardCharsets.UTF_8); }
    private static boolean validEmail(String e) { return e.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"); }
    private static Map<String, Object> err(String message) { return obj("error", message); }

    private String hex(int nBytes) {
        byte[] b = new byte[nBytes];
        random.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    private static String hash(String salt, String password) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes(salt + ":" + password)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String escapeHtml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    /** A JSON object from alternating names and values, in order. */
    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** Tiny JSON writer: maps, lists, strings, numbers, booleans and null. */
    static String json(Object value) {
        StringBuilder sb = new StringBuilder();
        writeJson(sb, value);
        return sb.toString();
    }

    private static void writeJson(StringBuilder sb, Object v) {
        if (v == null) sb.append("null");
        else if (v instanceof Map<?, ?> m) {
            sb.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : m.entrySet()) {
                writeString(sb.append(sep), String.valueOf(e.getKey()));
                writeJson(sb.append(':'), e.getValue());
                sep = ",";
            }
            sb.append('}');
        } else if (v instanceof Collection<?> c) {
            sb.append('[');
            String sep = "";
            for (Object o : c) { sb.append(sep); sep = ","; writeJson(sb, o); }
            sb.append(']');
        } else if (v instanceof BigDecimal d) sb.append(d.toPlainString());
        else if (v instanceof Number || v instanceof Boolean) sb.append(v);
        else writeString(sb, v.toString());
    }

    private static void writeString(StringBuilder sb, String s) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"' -> sb.append("\\\"");
                case '\\' -> sb.append("\\\\");
                case '\n' -> sb.append("\\n");
                case '\r' -> sb.append("\\r");
                case '\t' -> sb.append("\\t");
                default -> sb.append(c < 0x20 || c == '\u2028' || c == '\u2029' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            }
        }
        sb.append('"');
    }
}
