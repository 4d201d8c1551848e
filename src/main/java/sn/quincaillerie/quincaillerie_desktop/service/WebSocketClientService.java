/*
 * Opens one STOMP session over a plain WebSocket to the configured URL and passes the JWT as a
 * Bearer Authorization header in the STOMP CONNECT frame. Callers can then subscribe to topics
 * whose JSON payloads are converted to a chosen class. A lock and an atomic flag stop a second
 * connect from starting while a session is live or an attempt is pending. The session field is
 * shared between the caller's thread and the library's callback threads. connect must succeed
 * before subscribe does anything, and disconnect clears both the flag and the session so a later
 * connect starts fresh.
 */
package sn.quincaillerie.quincaillerie_desktop.service;

import java.lang.reflect.Type;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.springframework.messaging.converter.MappingJackson2MessageConverter;
import org.springframework.messaging.simp.stomp.StompCommand;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.messaging.simp.stomp.StompSessionHandlerAdapter;
import org.springframework.web.socket.WebSocketHttpHeaders;
import org.springframework.web.socket.client.WebSocketClient;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.messaging.WebSocketStompClient;

import sn.quincaillerie.quincaillerie_desktop.config.AppConfig;

public class WebSocketClientService {

    private final WebSocketStompClient stompClient;
    /**
     * Written by connect after get() returns and by afterConnected on the library's thread, then
     * read by subscribe and disconnect; volatile makes each write visible to the other threads
     * without taking the lock.
     */
    private volatile StompSession stompSession;
    private final Object connectionLock = new Object();
    /**
     * Set true only by the compareAndSet in connect, and reset by afterConnected, both error
     * handlers, the catch block and disconnect; while it is true, further connect calls return at
     * once.
     */
    private final AtomicBoolean connectionAttemptInProgress = new AtomicBoolean(false);

    private static final String WS_URL = AppConfig.WS_URL;

    public WebSocketClientService() {
        WebSocketClient client = new StandardWebSocketClient();
        this.stompClient = new WebSocketStompClient(client);
        // The Jackson converter turns JSON frame bodies into the class each subscription reports
        // from getPayloadType.
        this.stompClient.setMessageConverter(new MappingJackson2MessageConverter());
    }

    /**
     * Connects to the WebSocket server using the provided JWT token.
     * @param token The JWT token for authentication.
     * @param onConnect Callback executed on successful connection.
     * @param onError Callback executed on connection error.
     */
    public void connect(String token, Consumer<String> onConnect, Consumer<Throwable> onError) {
        // A null or blank token fails fast, before the lock or the flag are touched.
        if (token == null || token.isBlank()) {
            throw new IllegalArgumentException("JWT token is required to connect to WebSocket.");
        }

        // Only the checks run under the lock. The blocking handshake below runs outside it, so a
        // concurrent caller finds the flag already set and returns instead of waiting.
        synchronized (connectionLock) {
            if (stompSession != null && stompSession.isConnected()) {
                System.out.println("WebSocket already connected. Session ID: " + stompSession.getSessionId());
                if (onConnect != null) {
                    // onConnect runs while connectionLock is still held, so a slow callback delays
                    // other threads calling connect.
                    onConnect.accept(stompSession.getSessionId());
                }
                return;
            }

            if (!connectionAttemptInProgress.compareAndSet(false, true)) {
                System.out.println("WebSocket connection already in progress. Ignoring duplicate connect request.");
                // A duplicate request gets neither callback; only the pending attempt reports to
                // onConnect or onError.
                return;
            }
        }

        StompHeaders connectHeaders = new StompHeaders();
        // The token travels in the STOMP CONNECT headers, not in the HTTP handshake headers, which
        // are left empty.
        connectHeaders.add("Authorization", "Bearer " + token);

        try {
            // get() blocks the calling thread until the handshake succeeds or fails; its result is
            // assigned here after afterConnected has already set the same session.
            stompSession = stompClient.connect(WS_URL, new WebSocketHttpHeaders(), connectHeaders, new StompSessionHandlerAdapter() {
                @Override
                public void afterConnected(StompSession session, StompHeaders connectedHeaders) {
                    connectionAttemptInProgress.set(false);
                    // Set here too: onConnect subscribes, and it can run before get() below returns.
                    stompSession = session;
                    System.out.println("Connected to WebSocket! Session ID: " + session.getSessionId());
                    if (onConnect != null) {
                        onConnect.accept(session.getSessionId());
                    }
                }

                @Override
                public void handleException(StompSession session, StompCommand command, StompHeaders headers, byte[] payload, Throwable exception) {
                    // Clearing the flag here lets the caller try connect again after a failure
                    // reported by the session.
                    connectionAttemptInProgress.set(false);
                    System.err.println("Error in WebSocket session: " + exception.getMessage());
                    if (onError != null) {
                        onError.accept(exception);
                    }
                }

                // Only logs the payload; none of the callbacks given to connect is invoked from
                // here.
                @Override
                public void handleFrame(StompHeaders headers, Object payload) {
                    // This is a generic handler. It's good for debugging.
                    System.out.println("Received generic message: " + payload);
                }

                @Override
                public void handleTransportError(StompSession session, Throwable exception) {
                    connectionAttemptInProgress.set(false);
                    System.err.println("Transport error: " + exception.getMessage());
                    if (onError != null) {
                        onError.accept(exception);
                    }
                }
            }).get();
        } catch (InterruptedException | ExecutionException e) {
            // A failed future also releases the flag. The session handler's handleTransportError
            // has already given a failed connection to onError, so only an interruption goes to
            // onError here, as the InterruptedException itself.
            connectionAttemptInProgress.set(false);
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt(); // Restore interruption flag
            }
            System.err.println("Failed to connect to WebSocket: " + e.getMessage());
            if (onError != null && e instanceof InterruptedException) {
                onError.accept(e);
            }
        }
    }

    /**
     * Subscribes only when a live session exists; otherwise it logs and returns, so call it from
     * onConnect or after connect has succeeded.
     */
    public <T> void subscribe(String topic, Class<T> payloadType, Consumer<T> onMessage) {
        if (stompSession != null && stompSession.isConnected()) {
            stompSession.subscribe(topic, new StompSessionHandlerAdapter() {
                @Override
                public Type getPayloadType(StompHeaders headers) {
                    // Tells the Jackson converter which class to build from each frame body, so a
                    // JSON object arriving on the topic becomes an instance of payloadType.
                    return payloadType;
                }

                @Override
                public void handleFrame(StompHeaders headers, Object payload) {
                    // Frames whose converted payload is null or of another class are dropped
                    // without notice.
                    if (onMessage != null && payload != null && payloadType.isInstance(payload)) {
                        onMessage.accept(payloadType.cast(payload));
                    }
                }
            });
            System.out.println("Subscribed to topic: " + topic);
        } else {
            System.err.println("WebSocket session is not connected. Cannot subscribe to " + topic);
        }
    }

    /**
     * Disconnects from the WebSocket server.
     */
    public void disconnect() {
        // Cleared first so that a pending attempt cannot block the next connect call.
        connectionAttemptInProgress.set(false);
        if (stompSession != null && stompSession.isConnected()) {
            stompSession.disconnect();
            System.out.println("Disconnected from WebSocket.");
        }
        // With the session null, the check in connect falls through to a new attempt, and
        // subscribe refuses until one succeeds.
        stompSession = null; // Assurez-vous que la session est réinitialisée
    }
}
