package sn.quincaillerie.quincaillerie_desktop.model;

/**
 * Charge utile JSON des notifications reçues par WebSocketService: type, titre et message, comme
 * NotificationMessage.
 */
public class WebSocketNotification extends NotificationMessage {
}
