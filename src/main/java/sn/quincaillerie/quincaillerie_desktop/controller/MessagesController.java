/*
 * Drives the desktop chat screen: it lists the user's conversations, shows one conversation's
 * history, sends text messages and asks for video calls through a REST API, and listens for pushed
 * messages and calls over a WebSocket. initialize wires the controls, opens the WebSocket and
 * queues the first list load. Rendering the list opens the first conversation, and that selection
 * sets orderId and receiverId and queues the history load. List and history requests run on the
 * single chatLoader thread and hand their results to the FX thread with Platform.runLater, where
 * all nodes are built. The orderId and receiverId fields hold the open conversation, and sending,
 * calling and the push handler all read them.
 */
package sn.quincaillerie.quincaillerie_desktop.controller;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import sn.quincaillerie.quincaillerie_desktop.config.AppConfig;
import sn.quincaillerie.quincaillerie_desktop.service.WebSocketClientService;
import sn.quincaillerie.quincaillerie_desktop.utils.NotificationUtil;
import sn.quincaillerie.quincaillerie_desktop.utils.SessionManager;

public class MessagesController {

    private static final String API_BASE_URL = AppConfig.API_BASE_URL;
    /**
     * Body type of the two POST requests, send and call.
     */
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /**
     * Lets Gson parse a JSON array of objects into maps; the anonymous TypeToken subclass keeps
     * the generic type that erasure would drop. Untyped JSON numbers come back as Double, so an id
     * sent as 7 reads as "7.0" through asString.
     */
    private static final Type MAP_LIST_TYPE = new TypeToken<List<Map<String, Object>>>() {
    }.getType();

    private final Gson gson = new GsonBuilder().create();
    /**
     * Shared by every request of the controller; a call that takes more than 20 seconds to
     * connect, read or write fails with an exception, which each caller turns into an error
     * notice.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .build();
    /**
     * Runs the blocking loads of the list and of the history off the FX thread, one at a time and
     * in the order they were asked for, so an older reply never replaces a newer one. Its thread
     * ends after a second without work.
     */
    private final ExecutorService chatLoader = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<>());

    @FXML
    private TextField messageInput;

    @FXML
    private Button sendMessageButton;

    @FXML
    private Button callClientButton;

    @FXML
    private VBox chatMessages;

    @FXML
    private VBox conversationList;

    @FXML
    private Label chatTitleLabel;

    @FXML
    private Label chatStatusLabel;

    /**
     * Created only when a session token and user id exist; it stays null otherwise, which the
     * window listener checks before disconnecting.
     */
    private WebSocketClientService webSocketClientService;
    private String currentUserId;
    /**
     * Other party of the open conversation, sent as receiverId with messages and calls.
     */
    private String receiverId;
    /**
     * Order of the open conversation, null until one is selected; it builds the history URL, goes
     * into the send and call payloads, and decides whether a pushed message is shown in the open
     * chat.
     */
    private String orderId;

    @FXML
    public void initialize() {
        // Without a user id nothing else is set up: the controls get no handlers, no socket is
        // opened and no list is loaded.
        currentUserId = SessionManager.getUserId();
        if (currentUserId == null || currentUserId.isBlank()) {
            addSystemMessage("Aucune session utilisateur active. Veuillez vous reconnecter.");
            return;
        }

        // Until a conversation is picked, the receiver is the user itself and no order is set, so
        // sendMessage and callClient refuse to go on because orderId is null.
        this.receiverId = currentUserId;
        this.orderId = null;

        // Each control is optional here; a missing one is skipped rather than failing.
        if (messageInput != null) {
            // Enter in the field and the button both lead to the same send.
            messageInput.setOnAction(event -> sendMessage());
        }
        if (sendMessageButton != null) {
            sendMessageButton.setOnAction(event -> sendMessage());
        }
        if (callClientButton != null) {
            callClientButton.setOnAction(event -> callClient());
        }

        // This placeholder bubble goes away once a history is rendered, since renderChatHistory
        // clears the chat first.
        addSystemMessage("Chargement des conversations…");
        connectToChatNotifications();
        // The view is loaded anew each time the screen opens: once it has left its window, its
        // connection is closed, so connections and their handlers do not pile up.
        if (chatMessages != null) {
            chatMessages.sceneProperty().flatMap(Scene::windowProperty).addListener((obs, oldWindow, window) -> {
                if (window == null && webSocketClientService != null) {
                    webSocketClientService.disconnect();
                }
            });
        }
        // The HTTP call runs on the chat loader's thread, so the screen shows while the first
        // list is fetched.
        chatLoader.execute(this::loadConversations);
    }

    /**
     * Opens the WebSocket and, once connected, subscribes to the user's message and call queues.
     */
    private void connectToChatNotifications() {
        String token = SessionManager.getToken();
        // The token is passed to connect and the user id builds the per-user queue paths, so both
        // are required.
        if (token == null || token.isBlank() || currentUserId == null || currentUserId.isBlank()) {
            return;
        }

        webSocketClientService = new WebSocketClientService();
        webSocketClientService.connect(token,
                sessionId -> {
                    // Subscriptions are made in the connect callback, so they happen only after
                    // the connection is up; the session id it receives is not used. Handlers post
                    // their work with Platform.runLater because they change nodes and read
                    // orderId, which the FX thread sets.
                    webSocketClientService.subscribe("/user/" + currentUserId + "/queue/messages", Map.class,
                            payload -> Platform.runLater(() -> {
                                if (payload == null) {
                                    return;
                                }
                                Object content = payload.get("content");
                                Object incomingOrderId = payload.get("orderId");
                                if (content == null) {
                                    return;
                                }

                                // A pushed message for the open order is appended as the other
                                // party's bubble; String.valueOf turns a missing orderId into
                                // "null", so it does not match a real order.
                                if (orderId != null && orderId.equals(String.valueOf(incomingOrderId))) {
                                    addIncomingMessage(String.valueOf(content));
                                } else {
                                    // For any other order, the whole list is reloaded; the open
                                    // chat stays as it is.
                                    chatLoader.execute(this::loadConversations);
                                }
                            }));

                    webSocketClientService.subscribe("/user/" + currentUserId + "/queue/calls", Map.class,
                            payload -> Platform.runLater(() -> {
                                if (payload == null) {
                                    return;
                                }
                                Object callerName = payload.get("callerName");
                                Object callType = payload.get("callType");
                                // Missing fields show as the text "null" in the notice, since
                                // string concatenation converts null that way.
                                NotificationUtil.showInfo("Appel", "Appel entrant de " + callerName + " (" + callType + ")");
                            }));
                },
                error -> Platform.runLater(() -> NotificationUtil.showWarning("Messagerie", "Connexion WebSocket indisponible.")));
    }

    /**
     * Fetches the user's conversation list on the chat loader thread and passes the result to the
     * FX thread; failures become a system bubble or an error notice.
     */
    private void loadConversations() {
        String token = SessionManager.getToken();
        if (token == null || token.isBlank() || currentUserId == null || currentUserId.isBlank()) {
            return;
        }

        // Example: for user 12 the request goes to API_BASE_URL + "/chat/conversations/12" with
        // the token as a Bearer header.
        Request request = new Request.Builder()
                .url(API_BASE_URL + "/chat/conversations/" + currentUserId)
                .addHeader("Authorization", "Bearer " + token)
                .get()
                .build();

        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                Platform.runLater(() -> addSystemMessage("Impossible de charger les conversations."));
                return;
            }

            // An absent body is read as an empty JSON array; an empty string makes Gson return
            // null, which the next check also treats as no conversations.
            String body = response.body() != null ? response.body().string() : "[]";
            List<Map<String, Object>> conversations = gson.fromJson(body, MAP_LIST_TYPE);
            if (conversations == null || conversations.isEmpty()) {
                // Clearing the list here removes entries left by an earlier load.
                Platform.runLater(() -> {
                    if (conversationList != null) {
                        conversationList.getChildren().clear();
                    }
                    addSystemMessage("Aucune conversation disponible pour ce compte.");
                });
                return;
            }

            Platform.runLater(() -> renderConversations(conversations));
        } catch (Exception e) {
            Platform.runLater(() -> NotificationUtil.showError("Messagerie", "Erreur de chargement des messages: " + e.getMessage()));
        }
    }

    private void renderConversations(List<Map<String, Object>> conversations) {
        if (conversationList == null) {
            return;
        }

        // The list is rebuilt on each load, so a reload after a pushed message replaces the old
        // entries instead of adding to them.
        conversationList.getChildren().clear();
        for (Map<String, Object> conversation : conversations) {
            String conversationOrderId = asString(conversation.get("orderId"));
            String otherUserId = asString(conversation.get("otherUserId"));
            String otherUserName = asString(conversation.get("otherUserName"));
            String lastMessage = asString(conversation.get("lastMessage"));

            // A blank name falls back to "Client", which also keeps the one-letter avatar below
            // from failing on an empty string.
            if (otherUserName == null || otherUserName.isBlank()) {
                otherUserName = "Client";
            }

            // An effectively final copy of the name, which the fallback above may reassign, so the
            // click lambda can capture it.
            final String selectedUserName = otherUserName;

            HBox item = new HBox();
            item.setSpacing(12);
            item.setAlignment(Pos.CENTER_LEFT);
            item.setPadding(new Insets(10));
            item.setStyle("-fx-background-color: #f8fafc; -fx-background-radius: 12; -fx-cursor: hand;");
            item.setUserData(conversationOrderId);
            // The click captures this entry's own order and user ids, so each row opens its own
            // conversation.
            item.setOnMouseClicked(event -> selectConversation(conversationOrderId, otherUserId, selectedUserName));

            // First letter in upper case, e.g. "boutique" gives "B".
            Label avatar = new Label(otherUserName.substring(0, 1).toUpperCase());
            avatar.setMinSize(42, 42);
            avatar.setAlignment(Pos.CENTER);
            avatar.setStyle("-fx-background-color: #2563eb; -fx-text-fill: white; -fx-font-weight: bold; -fx-background-radius: 50%;");

            VBox content = new VBox(3);
            Text nameText = new Text(otherUserName);
            nameText.setStyle("-fx-font-weight: bold;");
            Text lastText = new Text(lastMessage != null && !lastMessage.isBlank() ? lastMessage : "Aucun message");
            lastText.setStyle("-fx-fill: #64748b; -fx-font-size: 12px;");
            content.getChildren().setAll(nameText, lastText);
            // The text column takes the spare width of the row.
            HBox.setHgrow(content, Priority.ALWAYS);

            item.getChildren().setAll(avatar, content);
            conversationList.getChildren().add(item);
        }

        // The first conversation opens on its own when none is open yet. It uses the raw name, so
        // a blank name shows as "Conversation" in the title, not "Client".
        if (!conversations.isEmpty() && orderId == null) {
            // On later reloads orderId is already set, so the open chat is kept instead of jumping
            // back to the first entry.
            Map<String, Object> firstConversation = conversations.get(0);
            selectConversation(asString(firstConversation.get("orderId")),
                    asString(firstConversation.get("otherUserId")),
                    asString(firstConversation.get("otherUserName")));
        }
    }

    /**
     * Makes a conversation the open one: sets the fields read by send, call and the push handler,
     * updates the header and queues its history.
     */
    private void selectConversation(String conversationOrderId, String otherUserId, String otherUserName) {
        // Entries without an order id cannot be opened, because the history URL and the send
        // payload need it.
        if (conversationOrderId == null || conversationOrderId.isBlank()) {
            return;
        }

        this.orderId = conversationOrderId;
        this.receiverId = otherUserId;

        if (chatTitleLabel != null) {
            chatTitleLabel.setText(otherUserName != null && !otherUserName.isBlank() ? otherUserName : "Conversation");
        }
        if (chatStatusLabel != null) {
            // The status is set to "En ligne" on each selection, without asking the server.
            chatStatusLabel.setText("En ligne");
        }

        // The history is fetched on the chat loader's thread, so the UI does not wait for the
        // request.
        chatLoader.execute(this::loadChatHistory);
    }

    private void loadChatHistory() {
        // orderId is read when the task runs; since the loader runs tasks one at a time in order,
        // history loads finish in selection order.
        if (currentUserId == null || currentUserId.isBlank() || orderId == null || orderId.isBlank()) {
            return;
        }

        String token = SessionManager.getToken();
        if (token == null || token.isBlank()) {
            return;
        }

        Request request = new Request.Builder()
                .url(API_BASE_URL + "/chat/history/" + orderId + "/" + currentUserId + "?limit=50")
                .addHeader("Authorization", "Bearer " + token)
                .get()
                .build();

        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                Platform.runLater(() -> addSystemMessage("Historique introuvable pour cette conversation."));
                return;
            }

            String body = response.body() != null ? response.body().string() : "[]";
            List<Map<String, Object>> messages = gson.fromJson(body, MAP_LIST_TYPE);
            // A null result from an empty body still reaches renderChatHistory, which then shows
            // the empty-chat notice.
            Platform.runLater(() -> renderChatHistory(messages));
        } catch (Exception e) {
            Platform.runLater(() -> NotificationUtil.showError("Messagerie", "Impossible de charger l'historique: " + e.getMessage()));
        }
    }

    private void renderChatHistory(List<Map<String, Object>> messages) {
        if (chatMessages == null) {
            return;
        }

        // Clearing first replaces the previous conversation's bubbles and any system notices.
        chatMessages.getChildren().clear();

        if (messages == null || messages.isEmpty()) {
            addSystemMessage("Aucun message pour cette commande.");
            return;
        }

        for (Map<String, Object> message : messages) {
            String content = asString(message.get("content"));
            // Messages without text are skipped, not drawn as empty bubbles.
            if (content == null || content.isBlank()) {
                continue;
            }

            // A senderId equal to the current user goes right as outgoing, anything else left;
            // currentUserId is non-null here because loadChatHistory returns early otherwise.
            boolean fromUser = currentUserId.equals(asString(message.get("senderId")));
            addBubble(content, fromUser);
        }
    }

    /**
     * Posts the field's text to the open conversation; it is wired to the field's Enter and to the
     * send button.
     */
    private void sendMessage() {
        String message = messageInput != null ? messageInput.getText() : null;
        // An empty or blank field is ignored without a notice.
        if (message == null || message.isBlank()) {
            return;
        }

        // Before a selection orderId is null, so this warning is what the user sees.
        if (currentUserId == null || currentUserId.isBlank() || orderId == null || orderId.isBlank() || receiverId == null || receiverId.isBlank()) {
            NotificationUtil.showWarning("Messagerie", "Sélectionnez une conversation avant d'envoyer un message.");
            return;
        }

        String token = SessionManager.getToken();
        if (token == null || token.isBlank()) {
            NotificationUtil.showWarning("Messagerie", "Vous devez être connecté pour envoyer un message.");
            return;
        }

        try {
            Map<String, Object> payload = new HashMap<>();
            payload.put("orderId", orderId);
            payload.put("senderId", currentUserId);
            payload.put("receiverId", receiverId);
            // Content is trimmed, e.g. "  ok  " is sent and shown as "ok".
            payload.put("content", message.trim());
            payload.put("type", "TEXT");

            RequestBody body = RequestBody.create(gson.toJson(payload), JSON);
            Request request = new Request.Builder()
                    .url(API_BASE_URL + "/chat/send")
                    .addHeader("Authorization", "Bearer " + token)
                    .post(body)
                    .build();

            // Try-with-resources closes the response whether or not it succeeded.
            try (Response response = client.newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    // On refusal the server's body, if any, is shown as the reason.
                    String error = response.body() != null ? response.body().string() : "Erreur inconnue";
                    Platform.runLater(() -> NotificationUtil.showError("Messagerie", "Envoi impossible: " + error));
                    return;
                }
            }

            // The bubble is drawn and the field cleared only after the server accepts the message,
            // so a failed send keeps the text for another try.
            Platform.runLater(() -> {
                addOutgoingMessage(message.trim());
                if (messageInput != null) {
                    messageInput.clear();
                }
            });
        } catch (Exception e) {
            Platform.runLater(() -> NotificationUtil.showError("Messagerie", "Erreur lors de l'envoi: " + e.getMessage()));
        }
    }

    /**
     * Asks the server to start a video call with the current receiver. Like sending, it needs an
     * open conversation: before a selection the receiver is the current user and no order is set.
     */
    private void callClient() {
        String token = SessionManager.getToken();
        if (token == null || token.isBlank()) {
            NotificationUtil.showWarning("Appel", "Vous devez être connecté pour appeler le client.");
            return;
        }

        if (orderId == null || orderId.isBlank() || receiverId == null || receiverId.isBlank()) {
            NotificationUtil.showWarning("Appel", "Sélectionnez une conversation avant d'appeler le client.");
            return;
        }

        try {
            Map<String, Object> payload = new HashMap<>();
            payload.put("orderId", orderId);
            payload.put("receiverId", receiverId);
            // The session user name is sent as the caller's name, with "Magasin" when none is set;
            // the call type is always video.
            payload.put("callerName", SessionManager.getUserName() != null ? SessionManager.getUserName() : "Magasin");
            payload.put("callType", "VIDEO");

            RequestBody body = RequestBody.create(gson.toJson(payload), JSON);
            Request request = new Request.Builder()
                    .url(API_BASE_URL + "/chat/call")
                    .addHeader("Authorization", "Bearer " + token)
                    .post(body)
                    .build();

            try (Response response = client.newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    String error = response.body() != null ? response.body().string() : "Erreur inconnue";
                    NotificationUtil.showWarning("Appel", "L'appel n'a pas pu être déclenché: " + error);
                    return;
                }
            }

            // Success gives both a notification and a system bubble in the open chat.
            NotificationUtil.showSuccess("Appel", "Demande d'appel envoyée au client.");
            addSystemMessage("Appel initié. Le client reçoit la notification d'appel.");
        } catch (Exception e) {
            NotificationUtil.showError("Appel", "Erreur d'appel client: " + e.getMessage());
        }
    }

    private void addOutgoingMessage(String message) {
        addBubble(message, true);
    }

    private void addIncomingMessage(String message) {
        addBubble(message, false);
    }

    private void addSystemMessage(String message) {
        addBubble(message, false, true);
    }

    private void addBubble(String message, boolean fromUser) {
        addBubble(message, fromUser, false);
    }

    /**
     * Every bubble goes through here: system notices are grey and left-aligned, the user's own
     * messages blue on the right, others light on the left.
     */
    private void addBubble(String message, boolean fromUser, boolean systemMessage) {
        if (chatMessages == null) {
            return;
        }

        HBox row = new HBox();
        row.setAlignment(fromUser ? Pos.CENTER_RIGHT : Pos.CENTER_LEFT);
        row.setPadding(new Insets(4, 0, 4, 0));

        Label bubble = new Label(message);
        bubble.setWrapText(true);
        // Text wraps within 420 pixels, so a long message grows downward instead of widening the
        // row.
        bubble.setMaxWidth(420);
        bubble.setPadding(new Insets(10, 14, 10, 14));
        if (systemMessage) {
            bubble.setStyle("-fx-background-color: #e2e8f0; -fx-text-fill: #0f172a; -fx-background-radius: 12;");
        } else {
            // JavaFX radii go top-left, top-right, bottom-right, bottom-left, so outgoing bubbles
            // get a square bottom-right corner and incoming ones a square bottom-left.
            bubble.setStyle(fromUser
                    ? "-fx-background-color: #2563eb; -fx-text-fill: white; -fx-background-radius: 12 12 0 12;"
                    : "-fx-background-color: #f1f5f9; -fx-text-fill: #0f172a; -fx-background-radius: 12 12 12 0;");
        }

        row.getChildren().setAll(bubble);
        chatMessages.getChildren().add(row);
        // Asks for a layout pass at once, so the new row is sized right after it is added.
        chatMessages.layout();
    }

    private String asString(Object value) {
        // Keeps null as null, where String.valueOf would give the text "null", so the callers'
        // null and blank checks catch missing fields.
        return value == null ? null : String.valueOf(value);
    }
}
