/*
 * Holds the type, title and text of one notification, and has getters only, so its values come
 * from deserialization.
 */
package sn.quincaillerie.quincaillerie_desktop.model;

/**
 * Notification reçue par STOMP sur /user/{userId}/queue/notifications (Jackson).
 */
public class NotificationMessage {

    private String type;
    private String title;
    private String message;

    public String getType() { return type; }
    public String getTitle() { return title; }
    public String getMessage() { return message; }
}
