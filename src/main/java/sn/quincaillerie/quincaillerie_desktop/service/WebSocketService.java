/*
 * Wraps a STOMP client that reaches the configured URL through SockJS, using a native WebSocket as
 * its only transport, and converts incoming frames to WebSocketNotification with Jackson. The
 * constructor builds the client and stores one global handler for frames delivered to the session
 * handler. subscribe adds a handler for each destination, and send pushes objects as JSON. connect
 * must run and succeed first: subscribe and send check the session and only log when it is absent
 * or closed. No authentication header is sent on connect.
 */
package sn.quincaillerie.quincaillerie_desktop.service;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

import org.springframework.messaging.converter.MappingJackson2MessageConverter;
import org.springframework.messaging.simp.stomp.StompCommand;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.messaging.simp.stomp.StompSessionHandlerAdapter;
import org.springframework.web.socket.client.WebSocketClient;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.messaging.WebSocketStompClient;
import org.springframework.web.socket.sockjs.client.SockJsClient;
import org.springframework.web.socket.sockjs.client.Transport;
import org.springframework.web.socket.sockjs.client.WebSocketTransport;

import sn.quincaillerie.quincaillerie_desktop.config.AppConfig;
import sn.quincaillerie.quincaillerie_desktop.model.WebSocketNotification;

public class WebSocketService {
    private static final String WS_URL = AppConfig.WS_URL;

    private WebSocketStompClient stompClient;
    private StompSession stompSession;
    /**
     * May be null; frames reaching the session handler are then ignored, including unexpected
     * ones.
     */
    private Consumer<WebSocketNotification> messageHandler; // Gestionnaire de messages global

    public WebSocketService(Consumer<WebSocketNotification> messageHandler) {
        this.messageHandler = messageHandler;
        // Building the client in the constructor means connect can be called straight after
        // construction.
        initStompClient();
    }

    private void initStompClient() {
        // Client SockJS avec un transport WebSocket natif
        List<Transport> transports = new ArrayList<>();
        transports.add(new WebSocketTransport(new StandardWebSocketClient()));
        // With a single transport in the list, SockJS has no HTTP streaming or polling fallback to
        // try.
        WebSocketClient sockJsWebSocketClient = new SockJsClient(transports);

        stompClient = new WebSocketStompClient(sockJsWebSocketClient);
        stompClient.setMessageConverter(new MappingJackson2MessageConverter()); // Pour la conversion JSON
    }

    /**
     * Blocks the calling thread until the handshake completes or fails.
     */
    public void connect() {
        try {
            // Uses the overload without headers, so the server receives no credentials from this
            // client.
            stompSession = stompClient.connect(WS_URL, new StompSessionHandlerAdapter() {
                @Override
                public void afterConnected(StompSession session, StompHeaders connectedHeaders) {
                    System.out.println("Connecté au WebSocket STOMP. Session ID: " + session.getSessionId());
                }

                @Override
                public void handleException(StompSession session, StompCommand command, StompHeaders headers, byte[] payload, Throwable exception) {
                    System.err.println("Erreur WebSocket: " + exception.getMessage());
                    exception.printStackTrace();
                }

                @Override
                public void handleFrame(StompHeaders headers, Object payload) {
                    // Because getPayloadType returns WebSocketNotification, the converter builds
                    // that class; any other non-null payload is only logged with its class name.
                    if (messageHandler != null && payload instanceof WebSocketNotification) {
                        messageHandler.accept((WebSocketNotification) payload);
                    } else if (messageHandler != null && payload != null) {
                        System.err.println("Payload inattendu: " + payload.getClass().getName());
                    }
                }

                @Override
                public Type getPayloadType(StompHeaders headers) {
                    // Applies only to frames handled by this session handler; each subscription
                    // declares its own type below.
                    return WebSocketNotification.class; // Le type de données qui sera reçu
                }

                @Override
                public void handleTransportError(StompSession session, Throwable exception) {
                    // Transport errors are only logged; callers learn that the session dropped
                    // through isConnected.
                    System.err.println("Erreur de transport WebSocket: " + exception.getMessage());
                    exception.printStackTrace();
                }
            }).get(); // get() est pour la version synchrone (bloque jusqu'à la connexion)

        } catch (InterruptedException | ExecutionException e) {
            // A failure is only logged. stompSession keeps its previous value, and callers learn
            // the state through isConnected. An interruption is passed on to the caller's thread.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            System.err.println("Impossible de se connecter au WebSocket: " + e.getMessage());
            e.printStackTrace();
        }
    }

    public void disconnect() {
        if (stompSession != null && stompSession.isConnected()) {
            // The field keeps the closed session, so isConnected reports false through the session
            // itself rather than through a null check.
            stompSession.disconnect();
            System.out.println("Déconnecté du WebSocket STOMP.");
        }
    }

    // Abonnement à un topic spécifique
    public void subscribe(String destination, Consumer<WebSocketNotification> subscriberHandler) {
        if (stompSession != null && stompSession.isConnected()) {
            // Each call adds a separate subscription with its own handler; the global
            // messageHandler does not receive frames for this destination.
            stompSession.subscribe(destination, new StompSessionHandlerAdapter() {
                @Override
                public void handleFrame(StompHeaders headers, Object payload) {
                    if (subscriberHandler != null && payload instanceof WebSocketNotification) {
                        subscriberHandler.accept((WebSocketNotification) payload);
                    } else if (subscriberHandler != null && payload != null) {
                        System.err.println("Payload inattendu pour l'abonnement: " + payload.getClass().getName());
                    }
                }
                @Override
                public Type getPayloadType(StompHeaders headers) {
                    // Makes the Jackson converter map each JSON body on this destination to a
                    // WebSocketNotification.
                    return WebSocketNotification.class;
                }
            });
            System.out.println("Abonné au topic: " + destination);
        } else {
            System.err.println("Impossible de s'abonner: la session STOMP n'est pas connectée.");
        }
    }

    // Envoi d'un message vers une destination STOMP
    public void send(String destination, Object payload) {
        if (stompSession != null && stompSession.isConnected()) {
            // The payload goes through the same Jackson converter, so a plain object is sent as a
            // JSON body to the destination.
            stompSession.send(destination, payload);
            System.out.println("Message envoyé à " + destination + ": " + payload);
        } else {
            System.err.println("Impossible d'envoyer le message: la session STOMP n'est pas connectée.");
        }
    }

    public boolean isConnected() {
        // True only when connect has produced a session that is still open.
        return stompSession != null && stompSession.isConnected();
    }
}
