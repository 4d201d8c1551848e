/*
 * STAND-IN for the real Qstore backend's REST API: the calls that the program's services make, each
 * answer computed from the in-memory Store; STOMP pushes go through the simple broker of StubStomp.
 */
package sn.quincaillerie.stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import sn.quincaillerie.stub.Store.Delivery;
import sn.quincaillerie.stub.Store.Invoice;
import sn.quincaillerie.stub.Store.Item;
import sn.quincaillerie.stub.Store.Message;
import sn.quincaillerie.stub.Store.Order;
import sn.quincaillerie.stub.Store.Product;
import sn.quincaillerie.stub.Store.User;

@RestController
@RequestMapping("/api")
public class StubApi {

    private static final DateTimeFormatter MOVEMENT = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");
    private static final SecureRandom RANDOM = new SecureRandom();

    private final SimpMessagingTemplate broker;
    private Store store = Store.seeded();

    public StubApi(SimpMessagingTemplate broker) {
        this.broker = broker;
    }

    /** An API error: answered as {"status", "message", "errors": [message]}. */
    static class ApiError extends RuntimeException {
        final HttpStatus status;

        ApiError(HttpStatus status, String message) {
            super(message);
            this.status = status;
        }
    }

    @ExceptionHandler(ApiError.class)
    ResponseEntity<Map<String, Object>> error(ApiError e) {
        return ResponseEntity.status(e.status).contentType(MediaType.APPLICATION_JSON).body(Map.of(
                "status", e.status.value(), "message", e.getMessage(), "errors", List.of(e.getMessage())));
    }

    synchronized void reset() {
        store = Store.seeded();
    }

    /** The last code sent for this email, as the stub prints it (an SMS in the real backend). */
    public synchronized String lastOtp(String email) {
        return store.otpCodes.get(email);
    }

    // ---------- Auth ----------

    /** The user of "Bearer <token>", or null when the token is unknown. */
    synchronized User userOf(String authorization) {
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            return null;
        }
        String userId = store.tokens.get(authorization.substring(7));
        return userId == null ? null : user(userId);
    }

    private User user(String userId) {
        return store.users.stream().filter(u -> u.id.equals(userId)).findFirst().orElse(null);
    }

    private User authenticated(String authorization) {
        User user = userOf(authorization);
        if (user == null) {
            throw new ApiError(HttpStatus.UNAUTHORIZED, "Non authentifié");
        }
        return user;
    }

    /** An admin call: a known token, and the shopId header of that user's shop. */
    private User admin(String authorization, String shopId) {
        User user = authenticated(authorization);
        if (!Objects.equals(user.shopId, shopId)) {
            throw new ApiError(HttpStatus.FORBIDDEN, "Accès refusé à ce magasin");
        }
        return user;
    }

    @PostMapping("/auth/login")
    public synchronized Map<String, Object> login(@RequestBody Map<String, String> body) {
        User user = store.users.stream()
                .filter(u -> u.email.equalsIgnoreCase(String.valueOf(body.get("email")))
                        && u.password.equals(body.get("password")))
                .findFirst()
                .orElseThrow(() -> new ApiError(HttpStatus.UNAUTHORIZED, "Email ou mot de passe incorrect"));
        String token = UUID.randomUUID().toString();
        store.tokens.put(token, user.id);
        boolean inShop = store.shop.id.equals(user.shopId);
        Map<String, Object> answer = new HashMap<>();
        answer.put("token", token);
        answer.put("refreshToken", UUID.randomUUID().toString());
        answer.put("userId", user.id);
        answer.put("role", user.role);
        answer.put("userName", user.name);
        answer.put("email", user.email);
        answer.put("shopId", user.shopId);
        answer.put("shopName", inShop ? store.shop.name : null);
        answer.put("shopEmail", inShop ? store.shop.email : null);
        answer.put("shopAddress", inShop ? store.shop.address : null);
        return answer;
    }

    @PostMapping("/auth/logout")
    public synchronized ResponseEntity<Void> logout(@RequestHeader(value = "Authorization", required = false) String authorization) {
        authenticated(authorization);
        store.tokens.remove(authorization.substring(7));
        return ResponseEntity.noContent().build();
    }

    @PostMapping("/auth/forgot-password")
    public synchronized Map<String, String> forgotPassword(@RequestBody Map<String, String> body) {
        String email = String.valueOf(body.get("email"));
        store.users.stream().filter(u -> u.email.equalsIgnoreCase(email)).findFirst()
                .orElseThrow(() -> new ApiError(HttpStatus.NOT_FOUND, "Aucun compte pour cet email"));
        String code = String.format("%06d", RANDOM.nextInt(1_000_000));
        store.otpCodes.put(email, code);
        System.out.println("[stub] Code OTP (SMS) pour " + email + " : " + code);
        return Map.of("message", "Code envoyé");
    }

    @PostMapping("/auth/reset-password")
    public synchronized Map<String, String> resetPassword(@RequestBody Map<String, String> body) {
        String email = String.valueOf(body.get("email"));
        String code = store.otpCodes.get(email);
        if (code == null || !code.equals(body.get("otp"))) {
            throw new ApiError(HttpStatus.BAD_REQUEST, "Code OTP invalide ou déjà utilisé");
        }
        String password = body.get("newPassword");
        if (password == null || password.isEmpty() || !password.equals(body.get("confirmPassword"))) {
            throw new ApiError(HttpStatus.BAD_REQUEST, "Les mots de passe ne correspondent pas");
        }
        store.otpCodes.remove(email);
        store.users.stream().filter(u -> u.email.equalsIgnoreCase(email)).forEach(u -> u.password = password);
        return Map.of("message", "Mot de passe réinitialisé");
    }

    // ---------- Products and stock ----------

    private Map<String, Object> page(List<?> all, int page, int size) {
        List<?> content = all.stream().skip((long) page * size).limit(size).collect(Collectors.toList());
        return Map.of("content", content, "page", page, "size", size, "totalElements", all.size());
    }

    /** Products passing the filter, by name, with status and soldCount computed now. */
    private List<Product> products(Predicate<Product> filter) {
        Map<String, Integer> sold = new HashMap<>();
        store.invoices.forEach(i -> i.items.forEach(item -> sold.merge(item.productName, item.quantity, Integer::sum)));
        return store.products.stream().filter(filter).sorted(Comparator.comparing(p -> p.name, String.CASE_INSENSITIVE_ORDER))
                .peek(p -> {
                    p.status = p.quantity <= 0 ? "Rupture de stock" : p.quantity <= p.minStockAlert ? "Stock faible" : "En stock";
                    p.soldCount = sold.getOrDefault(p.name, 0);
                })
                .collect(Collectors.toList());
    }

    @GetMapping("/admin/products")
    public synchronized Map<String, Object> listProducts(@RequestHeader(value = "Authorization", required = false) String authorization,
            @RequestHeader(value = "shopId", required = false) String shopId, @RequestParam int page, @RequestParam int size) {
        admin(authorization, shopId);
        return page(products(p -> true), page, size);
    }

    @GetMapping("/admin/products/search")
    public synchronized Map<String, Object> searchProducts(@RequestHeader(value = "Authorization", required = false) String authorization,
            @RequestHeader(value = "shopId", required = false) String shopId, @RequestParam(defaultValue = "") String query,
            @RequestParam(required = false) String category, @RequestParam int page, @RequestParam int size) {
        admin(authorization, shopId);
        String text = query.toLowerCase();
        return page(products(p -> (p.name.toLowerCase().contains(text) || (p.barcode != null && p.barcode.contains(text)))
                && (category == null || category.equals(p.categoryName))), page, size);
    }

    @GetMapping("/admin/products/barcode/{barcode}")
    public synchronized Product productByBarcode(@RequestHeader(value = "Authorization", required = false) String authorization,
            @RequestHeader(value = "shopId", required = false) String shopId, @PathVariable String barcode) {
        admin(authorization, shopId);
        return products(p -> barcode.equals(p.barcode)).stream().findFirst()
                .orElseThrow(() -> new ApiError(HttpStatus.NOT_FOUND, "Aucun produit pour ce code-barres"));
    }

    @PostMapping("/admin/products")
    public synchronized ResponseEntity<Product> createProduct(@RequestHeader(value = "Authorization", required = false) String authorization,
            @RequestHeader(value = "shopId", required = false) String shopId, @RequestBody Product product) {
        admin(authorization, shopId);
        if (product.name == null || product.name.isBlank()) {
            throw new ApiError(HttpStatus.BAD_REQUEST, "Le nom du produit est obligatoire");
        }
        if (product.price < 0 || product.quantity < 0) {
            throw new ApiError(HttpStatus.BAD_REQUEST, "Le prix et la quantité ne peuvent pas être négatifs");
        }
        product.id = UUID.randomUUID().toString();
        product.lastMovement = null;
        store.products.add(product);
        return ResponseEntity.status(HttpStatus.CREATED).body(products(p -> p == product).get(0));
    }

    @PostMapping("/admin/stock/adjust")
    public synchronized Product adjustStock(@RequestHeader(value = "Authorization", required = false) String authorization,
            @RequestHeader(value = "shopId", required = false) String shopId, @RequestBody Map<String, Object> body) {
        admin(authorization, shopId);
        Product product = store.products.stream().filter(p -> p.id.equals(body.get("productId"))).findFirst()
                .orElseThrow(() -> new ApiError(HttpStatus.BAD_REQUEST, "Produit inconnu"));
        int quantity = body.get("quantity") instanceof Number n ? n.intValue() : 0;
        if (quantity <= 0) {
            throw new ApiError(HttpStatus.BAD_REQUEST, "La quantité doit être positive");
        }
        boolean entry = "ENTRY".equals(body.get("adjustmentType"));
        if (!entry && quantity > product.quantity) {
            throw new ApiError(HttpStatus.BAD_REQUEST, "Stock insuffisant pour " + product.name
                    + " (disponible : " + product.quantity + ")");
        }
        product.quantity += entry ? quantity : -quantity;
        product.lastMovement = LocalDateTime.now().format(MOVEMENT);
        return products(p -> p == product).get(0);
    }

    @GetMapping("/admin/stock/value")
    public synchronized double stockValue(@RequestHeader(value = "Authorization", required = false) String authorization,
            @RequestHeader(value = "shopId", required = false) String shopId) {
        admin(authorization, shopId);
        return store.products.stream().mapToDouble(p -> p.price * p.quantity).sum();
    }

    // ---------- Invoices and dashboard ----------

    @PostMapping("/admin/invoices")
    public synchronized ResponseEntity<Invoice> saveInvoice(@RequestHeader(value = "Authorization", required = false) String authorization,
            @RequestHeader(value = "shopId", required = false) String shopId, @RequestBody Invoice invoice) {
        admin(authorization, shopId);
        if (invoice.items == null || invoice.items.isEmpty()) {
            throw new ApiError(HttpStatus.BAD_REQUEST, "La facture doit contenir au moins un article");
        }
        boolean online = Boolean.TRUE.equals(invoice.isOnlineOrder);
        if (invoice.subTotalAmount == 0) {
            invoice.subTotalAmount = invoice.items.stream().mapToDouble(i -> i.totalPrice).sum();
        }
        if (invoice.serviceFeeAmount == 0) {
            invoice.serviceFeeAmount = invoice.subTotalAmount * (online ? 0.02 : 0.01);
        }
        if (invoice.commissionAmount == 0) {
            invoice.commissionAmount = invoice.subTotalAmount * (online ? 0.02 : 0.0);
        }
        if (invoice.grandTotalAmount == 0) {
            invoice.grandTotalAmount = invoice.subTotalAmount;
        }
        if (invoice.saleDateTime == null) {
            invoice.saleDateTime = LocalDateTime.now().toString();
        }
        invoice.id = UUID.randomUUID().toString();
        store.invoices.add(invoice);
        return ResponseEntity.status(HttpStatus.CREATED).body(invoice);
    }

    @GetMapping("/admin/invoices")
    public synchronized Map<String, Object> listInvoices(@RequestHeader(value = "Authorization", required = false) String authorization,
            @RequestHeader(value = "shopId", required = false) String shopId, @RequestParam int page, @RequestParam int size) {
        admin(authorization, shopId);
        return page(store.invoices.stream().sorted(Comparator.comparing((Invoice i) -> i.saleDateTime).reversed())
                .collect(Collectors.toList()), page, size);
    }

    @GetMapping("/admin/invoices/{id}/pdf")
    public synchronized ResponseEntity<byte[]> invoicePdf(@RequestHeader(value = "Authorization", required = false) String authorization,
            @RequestHeader(value = "shopId", required = false) String shopId, @PathVariable String id) throws IOException {
        admin(authorization, shopId);
        Invoice invoice = store.invoices.stream().filter(i -> i.id.equals(id)).findFirst()
                .orElseThrow(() -> new ApiError(HttpStatus.NOT_FOUND, "Facture introuvable"));
        List<String> lines = new ArrayList<>(List.of(store.shop.name, store.shop.address + " - " + store.shop.phone, "",
                "Facture " + invoice.invoiceNumber, "Date : " + invoice.saleDateTime.substring(0, 16).replace('T', ' '),
                "Client : " + Objects.toString(invoice.customerName, "") + " " + Objects.toString(invoice.customerPhone, ""), ""));
        invoice.items.forEach(i -> lines.add(i.productName + "  " + i.quantity + " x " + fcfa(i.unitPrice) + " = " + fcfa(i.totalPrice)));
        lines.addAll(List.of("", "Sous-total : " + fcfa(invoice.subTotalAmount), "Frais de service : " + fcfa(invoice.serviceFeeAmount),
                "Commission : " + fcfa(invoice.commissionAmount), "Total : " + fcfa(invoice.grandTotalAmount),
                "Paiement : " + invoice.paymentMethod));
        if (invoice.loan) {
            lines.add("Prêt : versé " + fcfa(invoice.initialPaymentAmount) + ", reste "
                    + fcfa(invoice.grandTotalAmount - invoice.initialPaymentAmount)
                    + (invoice.loanDueDate != null ? ", échéance " + invoice.loanDueDate.substring(0, 10) : ""));
        }
        try (PDDocument document = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            PDPage page = new PDPage();
            document.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 11);
                float y = 740;
                for (String line : lines) {
                    content.beginText();
                    content.newLineAtOffset(50, y);
                    content.showText(line);
                    content.endText();
                    y -= 16;
                }
            }
            document.save(out);
            return ResponseEntity.ok().contentType(MediaType.APPLICATION_PDF).body(out.toByteArray());
        }
    }

    private static String fcfa(double amount) {
        return String.format(java.util.Locale.FRANCE, "%.0f FCFA", amount);
    }

    @GetMapping("/admin/dashboard/kpis")
    public synchronized Map<String, Object> kpis(@RequestHeader(value = "Authorization", required = false) String authorization,
            @RequestHeader(value = "shopId", required = false) String shopId, @RequestParam LocalDate date) {
        admin(authorization, shopId);
        List<Invoice> day = store.invoices.stream().filter(i -> i.saleDateTime.startsWith(date.toString())).collect(Collectors.toList());
        return Map.of("todaySalesCount", day.size(),
                "todayRevenue", day.stream().mapToDouble(i -> i.grandTotalAmount).sum(),
                "todayPlatformCommission", day.stream().mapToDouble(i -> i.commissionAmount).sum(),
                "todayServiceFees", day.stream().mapToDouble(i -> i.serviceFeeAmount).sum(),
                "pendingOrdersCount", store.orders.stream().filter(o -> "PENDING".equals(o.status)).count(),
                "outOfStockProductsCount", store.products.stream().filter(p -> p.quantity <= 0).count());
    }

    // ---------- Shop ----------

    @GetMapping("/admin/shop")
    public synchronized Store.Shop shop(@RequestHeader(value = "Authorization", required = false) String authorization,
            @RequestHeader(value = "shopId", required = false) String shopId) {
        admin(authorization, shopId);
        return store.shop;
    }

    @PutMapping("/admin/shop")
    public synchronized Store.Shop saveShop(@RequestHeader(value = "Authorization", required = false) String authorization,
            @RequestHeader(value = "shopId", required = false) String shopId, @RequestBody Store.Shop shop) {
        admin(authorization, shopId);
        shop.id = store.shop.id;
        store.shop = shop;
        return shop;
    }

    // ---------- Orders ----------

    private Order order(String orderId) {
        return store.orders.stream().filter(o -> o.orderId.equals(orderId)).findFirst()
                .orElseThrow(() -> new ApiError(HttpStatus.NOT_FOUND, "Commande introuvable"));
    }

    @GetMapping("/admin/orders/realtime")
    public synchronized List<Order> orders(@RequestHeader(value = "Authorization", required = false) String authorization,
            @RequestHeader(value = "shopId", required = false) String shopId) {
        admin(authorization, shopId);
        return store.orders.stream().sorted(Comparator.comparing((Order o) -> o.createdAt).reversed()).collect(Collectors.toList());
    }

    @GetMapping("/admin/orders/{orderId}")
    public synchronized Order orderDetail(@RequestHeader(value = "Authorization", required = false) String authorization,
            @RequestHeader(value = "shopId", required = false) String shopId, @PathVariable String orderId) {
        admin(authorization, shopId);
        return order(orderId);
    }

    @PostMapping("/admin/orders/{orderId}/{action}")
    public synchronized Order decideOrder(@RequestHeader(value = "Authorization", required = false) String authorization,
            @RequestHeader(value = "shopId", required = false) String shopId, @PathVariable String orderId, @PathVariable String action) {
        admin(authorization, shopId);
        Order order = order(orderId);
        if (!"accept".equals(action) && !"refuse".equals(action)) {
            throw new ApiError(HttpStatus.NOT_FOUND, "Action inconnue");
        }
        if (!"PENDING".equals(order.status)) {
            throw new ApiError(HttpStatus.CONFLICT, "La commande " + order.orderNumber + " n'est plus en attente");
        }
        order.status = "accept".equals(action) ? "CONFIRMED" : "REFUSED";
        if ("accept".equals(action)) {
            Delivery delivery = new Delivery();
            delivery.id = UUID.randomUUID().toString();
            delivery.orderId = order.orderId;
            delivery.reference = "LIV-" + order.orderNumber;
            delivery.customerName = order.customerName;
            delivery.customerAddress = order.deliveryAddress;
            delivery.status = "PENDING";
            delivery.scheduledTime = LocalDateTime.now().plusHours(2).withNano(0).toString();
            store.deliveries.add(delivery);
        }
        return order;
    }

    // ---------- Deliveries ----------

    private long countDeliveries(String authorization, String shopId, Predicate<Delivery> filter) {
        admin(authorization, shopId);
        return store.deliveries.stream().filter(filter).count();
    }

    @GetMapping("/admin/deliveries")
    public synchronized Map<String, Object> deliveries(@RequestHeader(value = "Authorization", required = false) String authorization,
            @RequestHeader(value = "shopId", required = false) String shopId, @RequestParam int page, @RequestParam int size) {
        admin(authorization, shopId);
        return page(store.deliveries, page, size);
    }

    @GetMapping("/admin/deliveries/active-count")
    public synchronized long activeDeliveries(@RequestHeader(value = "Authorization", required = false) String authorization,
            @RequestHeader(value = "shopId", required = false) String shopId) {
        return countDeliveries(authorization, shopId, d -> "ASSIGNED".equals(d.status) || "IN_TRANSIT".equals(d.status));
    }

    @GetMapping("/admin/deliveries/completed-today-count")
    public synchronized long completedToday(@RequestHeader(value = "Authorization", required = false) String authorization,
            @RequestHeader(value = "shopId", required = false) String shopId) {
        String today = LocalDate.now().toString();
        return countDeliveries(authorization, shopId,
                d -> "DELIVERED".equals(d.status) && d.deliveredAt != null && d.deliveredAt.startsWith(today));
    }

    @GetMapping("/admin/deliveries/incident-count")
    public synchronized long incidents(@RequestHeader(value = "Authorization", required = false) String authorization,
            @RequestHeader(value = "shopId", required = false) String shopId) {
        return countDeliveries(authorization, shopId, d -> "INCIDENT".equals(d.status));
    }

    /** The drivers' app's one call: position and status of a delivery, pushed live to the shop. */
    @PostMapping("/driver/deliveries/{id}/location")
    public synchronized Map<String, Object> driverLocation(@RequestHeader(value = "Authorization", required = false) String authorization,
            @PathVariable String id, @RequestBody Map<String, Object> body) {
        User driver = authenticated(authorization);
        if (!"DELIVERY".equals(driver.role)) {
            throw new ApiError(HttpStatus.FORBIDDEN, "Réservé aux livreurs");
        }
        Delivery delivery = store.deliveries.stream().filter(d -> d.id.equals(id)).findFirst()
                .orElseThrow(() -> new ApiError(HttpStatus.NOT_FOUND, "Livraison introuvable"));
        delivery.latitude = body.get("latitude") instanceof Number n ? n.doubleValue() : null;
        delivery.longitude = body.get("longitude") instanceof Number n ? n.doubleValue() : null;
        if (body.get("status") != null) {
            delivery.status = String.valueOf(body.get("status"));
        }
        if ("DELIVERED".equals(delivery.status)) {
            delivery.deliveredAt = LocalDateTime.now().withNano(0).toString();
        }
        delivery.driverName = driver.name;
        String orderNumber = store.orders.stream().filter(o -> o.orderId.equals(delivery.orderId))
                .map(o -> o.orderNumber).findFirst().orElse(delivery.reference);
        String message = Objects.toString(body.get("message"), "Position mise à jour");
        Map<String, Object> update = new LinkedHashMap<>();
        update.put("orderNumber", orderNumber);
        update.put("message", message);
        update.put("driverName", driver.name);
        update.put("deliveryStatus", delivery.status);
        update.put("driverLatitude", delivery.latitude);
        update.put("driverLongitude", delivery.longitude);
        update.put("timestamp", LocalDateTime.now().withNano(0).toString());
        broker.convertAndSend("/topic/delivery-updates/" + store.shop.id, update);
        store.users.stream().filter(u -> "SHOP_OWNER".equals(u.role) && store.shop.id.equals(u.shopId))
                .forEach(owner -> broker.convertAndSend("/user/" + owner.id + "/queue/notifications",
                        Map.of("type", "DELIVERY", "title", "Livraison " + orderNumber, "message", message)));
        return update;
    }

    // ---------- Chat ----------

    private static boolean involves(Message m, String userId) {
        return userId.equals(m.senderId) || userId.equals(m.receiverId);
    }

    @GetMapping("/chat/conversations/{userId}")
    public synchronized List<Map<String, Object>> conversations(@RequestHeader(value = "Authorization", required = false) String authorization,
            @PathVariable String userId) {
        authenticated(authorization);
        Map<String, Message> lastByOrder = new LinkedHashMap<>();
        store.messages.stream().filter(m -> involves(m, userId)).sorted(Comparator.comparing((Message m) -> m.sentAt).reversed())
                .forEach(m -> lastByOrder.putIfAbsent(m.orderId, m));
        List<Map<String, Object>> answer = new ArrayList<>();
        for (Message last : lastByOrder.values()) {
            String otherId = userId.equals(last.senderId) ? last.receiverId : last.senderId;
            User other = user(otherId);
            answer.add(Map.of("orderId", last.orderId, "otherUserId", otherId,
                    "otherUserName", other != null ? other.name : "Client", "lastMessage", last.content));
        }
        return answer;
    }

    @GetMapping("/chat/history/{orderId}/{userId}")
    public synchronized List<Message> history(@RequestHeader(value = "Authorization", required = false) String authorization,
            @PathVariable String orderId, @PathVariable String userId, @RequestParam(defaultValue = "50") int limit) {
        authenticated(authorization);
        List<Message> messages = store.messages.stream().filter(m -> m.orderId.equals(orderId) && involves(m, userId))
                .sorted(Comparator.comparing((Message m) -> m.sentAt)).collect(Collectors.toList());
        return messages.subList(Math.max(0, messages.size() - limit), messages.size());
    }

    @PostMapping("/chat/send")
    public synchronized Message send(@RequestHeader(value = "Authorization", required = false) String authorization,
            @RequestBody Message message) {
        User sender = authenticated(authorization);
        if (!sender.id.equals(message.senderId)) {
            throw new ApiError(HttpStatus.FORBIDDEN, "L'expéditeur ne correspond pas à la session");
        }
        message.id = UUID.randomUUID().toString();
        message.sentAt = LocalDateTime.now().toString();
        store.messages.add(message);
        broker.convertAndSend("/user/" + message.receiverId + "/queue/messages", message);
        broker.convertAndSend("/user/" + message.receiverId + "/queue/notifications",
                Map.of("type", "MESSAGE", "title", "Nouveau message de " + sender.name, "message", message.content));
        return message;
    }

    @PostMapping("/chat/call")
    public synchronized Map<String, Object> call(@RequestHeader(value = "Authorization", required = false) String authorization,
            @RequestBody Map<String, Object> body) {
        User caller = authenticated(authorization);
        Map<String, Object> call = new HashMap<>();
        call.put("orderId", body.get("orderId"));
        call.put("callerId", caller.id);
        call.put("callerName", body.get("callerName"));
        call.put("callType", body.get("callType"));
        broker.convertAndSend("/user/" + body.get("receiverId") + "/queue/calls", call);
        return call;
    }
}
