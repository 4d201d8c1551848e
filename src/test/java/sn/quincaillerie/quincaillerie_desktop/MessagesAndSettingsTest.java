/*
 * UI tests of the messages and settings screens, each run with the owner already logged in. Chat
 * tests read the bubbles from the layout, post a customer's message through the API to check live
 * delivery, and reopen the screen to check the kept history. The settings test refuses an invalid
 * latitude, saves new values and reads them back after reopening the screen.
 */
package sn.quincaillerie.quincaillerie_desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MessagesAndSettingsTest extends UiTest {

    /**
     * Seeded ids of the owner and an order, used as receiver and order in the customer's chat
     * message.
     */
    private static final String OWNER_ID = "a0000000-0000-4000-8000-000000000001";
    private static final String ORDER_ID = "c0000000-0000-4000-8000-000000000001";

    @BeforeEach
    void loginAsOwner() {
        loginOwner();
    }

    /** The chat bubbles, as "→ text" for the owner's own and "← text" for the others. */
    private List<String> bubbles() {
        // Expects each child of #chatMessages to be an HBox whose first child is a Label, and any
        // other structure throws ClassCastException. Right alignment marks the owner's own
        // bubbles.
        return lookup("#chatMessages").<VBox>query().getChildren().stream().map(HBox.class::cast)
                .map(row -> (row.getAlignment() == Pos.CENTER_RIGHT ? "→ " : "← ") + ((Label) row.getChildren().get(0)).getText())
                .collect(Collectors.toList());
    }

    @Test
    void ownerReadsAnswersReceivesLiveAndCalls() throws Exception {
        open("#messagesBtn", "#chatMessages");
        // The seeded conversation has three messages.
        waitUntil(() -> bubbles().size() == 3);
        assertEquals("Fatou Sall", text("#chatTitleLabel"));
        assertEquals("← Merci beaucoup !", bubbles().get(2));
        // Opening a conversation while the server is slow leaves the screen free.
        javafx.scene.Node conversation = lookup("#conversationList").<VBox>query().getChildren().get(0);
        // whileServerBusy returns how long the click held the screen in milliseconds, which must
        // stay under 2000.
        long ms = whileServerBusy(() -> clickOn(conversation));
        assertTrue(ms < 2000, "the click held the screen " + ms + " ms");
        waitUntil(() -> bubbles().size() == 3);

        clickOn("#messageInput").write("Votre commande part à 11 h.");
        clickOn("#sendMessageButton");
        waitUntil(() -> bubbles().contains("→ Votre commande part à 11 h."));

        String client = tokenOf("fatou@client.sn", "Client@2026");
        // Sent as the customer to the owner for the seeded order, so it must appear live without
        // reopening the screen.
        post("/chat/send", client, "{\"orderId\":\"" + ORDER_ID + "\",\"senderId\":\"a0000000-0000-4000-8000-000000000003\","
                + "\"receiverId\":\"" + OWNER_ID + "\",\"content\":\"Parfait, merci.\",\"type\":\"TEXT\"}");
        waitUntil(() -> bubbles().contains("← Parfait, merci."));

        clickOn("#callClientButton");
        notice("Demande d'appel envoyée au client.");

        // The history kept the owner's answer: it is there when the screen opens again.
        open("#dashboardBtn", "#todaySalesLabel");
        open("#messagesBtn", "#chatMessages");
        // Five bubbles: the three seeded messages, the owner's answer and the customer's reply.
        waitUntil(() -> bubbles().size() == 5);
        assertTrue(bubbles().contains("→ Votre commande part à 11 h."));
    }

    @Test
    void anEndedSessionWarnsOnceThatTheLiveChatIsOff() throws Exception {
        // The session is ended on the server while the app still holds its token, so the chat's
        // WebSocket cannot connect.
        post("/auth/logout", sn.quincaillerie.quincaillerie_desktop.utils.SessionManager.getToken(), "{}");
        open("#messagesBtn", "#chatMessages");
        waitUntil(() -> noticeCount("Connexion WebSocket indisponible.") > 0);
        // After a further second the warning count must still be 1, so a failed connection does
        // not repeat the warning.
        sleep(1000);
        assertEquals(1, noticeCount("Connexion WebSocket indisponible."));
    }

    private void set(String field, String value) {
        interact(() -> lookup(field).<TextField>query().setText(value));
    }

    @Test
    void settingsShowSaveAndCheckTheGpsPosition() {
        open("#settingsBtn", "#shopNameField");
        waitUntil(() -> "Quincaillerie Baobab".equals(lookup("#shopNameField").<TextField>query().getText()));
        assertEquals("14.6928", lookup("#latitudeField").<TextField>query().getText());

        set("#latitudeField", "95");
        clickOn("#saveSettingsBtn");
        notice("Les coordonnées GPS ne sont pas valides.");

        set("#shopNameField", "Quincaillerie Baobab Plateau");
        set("#phoneField", "338229999");
        set("#latitudeField", "14,6700");
        set("#longitudeField", "-17.4300");
        clickOn("#saveSettingsBtn");
        notice("mises à jour avec succès");

        open("#dashboardBtn", "#todaySalesLabel");
        open("#settingsBtn", "#shopNameField");
        waitUntil(() -> "Quincaillerie Baobab Plateau".equals(lookup("#shopNameField").<TextField>query().getText()));
        assertEquals("338229999", lookup("#phoneField").<TextField>query().getText());
        assertEquals("14.67", lookup("#latitudeField").<TextField>query().getText());
        assertEquals("-17.43", lookup("#longitudeField").<TextField>query().getText());
    }
}
