/*
 * STAND-IN for the real Qstore backend's STOMP broker: plain WebSocket endpoint /ws, simple broker
 * on /topic and /user (as plain destinations), and a CONNECT that needs a valid token.
 */
package sn.quincaillerie.stub;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.MessageDeliveryException;
import org.springframework.messaging.simp.config.ChannelRegistration;
import org.springframework.messaging.simp.config.MessageBrokerRegistry;
import org.springframework.messaging.simp.stomp.StompCommand;
import org.springframework.messaging.simp.stomp.StompHeaderAccessor;
import org.springframework.messaging.support.ChannelInterceptor;
import org.springframework.web.socket.config.annotation.EnableWebSocketMessageBroker;
import org.springframework.web.socket.config.annotation.StompEndpointRegistry;
import org.springframework.web.socket.config.annotation.WebSocketMessageBrokerConfigurer;

@Configuration
@EnableWebSocketMessageBroker
public class StubStomp implements WebSocketMessageBrokerConfigurer {

    private final StubApi api;

    public StubStomp(@Lazy StubApi api) {
        this.api = api;
    }

    @Override
    public void registerStompEndpoints(StompEndpointRegistry registry) {
        registry.addEndpoint("/ws").setAllowedOriginPatterns("*");
    }

    @Override
    public void configureMessageBroker(MessageBrokerRegistry registry) {
        registry.enableSimpleBroker("/topic", "/user");
        // Another prefix, so that /user/{id}/queue/… is served as it is and not rewritten.
        registry.setUserDestinationPrefix("/private/");
    }

    @Override
    public void configureClientInboundChannel(ChannelRegistration registration) {
        registration.interceptors(new ChannelInterceptor() {
            @Override
            public Message<?> preSend(Message<?> message, MessageChannel channel) {
                StompHeaderAccessor accessor = StompHeaderAccessor.wrap(message);
                if (StompCommand.CONNECT.equals(accessor.getCommand())
                        && api.userOf(accessor.getFirstNativeHeader("Authorization")) == null) {
                    throw new MessageDeliveryException("Token invalide ou absent");
                }
                return message;
            }
        });
    }
}
