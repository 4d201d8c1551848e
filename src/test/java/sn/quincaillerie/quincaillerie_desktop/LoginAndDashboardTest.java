/*
 * UI tests of the login, password-reset and dashboard flows against the seeded stub server. They
 * check the window titles, what SessionManager holds after login and logout, the dashboard figures
 * and weekly chart for a chosen date, and the commission payment dialog, whose QR image is decoded
 * with ZXing. Money labels are compared by their digits alone, so the test does not depend on
 * locale grouping.
 */
package sn.quincaillerie.quincaillerie_desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.chart.BarChart;
import javafx.scene.chart.XYChart;
import javafx.scene.control.DatePicker;
import javafx.scene.image.ImageView;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import sn.quincaillerie.quincaillerie_desktop.utils.SessionManager;
import sn.quincaillerie.stub.StubServer;

class LoginAndDashboardTest extends UiTest {

    /**
     * The login view holds #emailField, so this reads the title of the window showing that view.
     */
    private String title() {
        return ((Stage) node("#emailField").getScene().getWindow()).getTitle();
    }

    @Test
    void startShowsTheLoginView() {
        assertTrue(lookup("#loginButton").tryQuery().isPresent());
        assertEquals("Qstore - Connexion", title());
    }

    @Test
    void wrongPasswordOrEmptyFieldIsRefusedOnTheLoginView() {
        // Clicking with both fields empty triggers the local validation message before any server
        // call.
        clickOn("#loginButton");
        assertTrue(text("#errorLabel").contains("Veuillez saisir"));
        login(OWNER, "mauvais");
        waitUntil(() -> text("#errorLabel").contains("Email ou mot de passe incorrect"));
        assertTrue(lookup("#mainBorderPane").tryQuery().isEmpty());
        // A refused login leaves no token in the session.
        assertNull(SessionManager.getToken());
    }

    @Test
    void ownerReachesTheDashboardWithTheShopInSession() {
        // Ticking remember-me is what makes the owner's email be saved in the session.
        clickOn("#rememberMeCheckBox");
        loginOwner();
        assertEquals("Qstore - Tableau de bord", ((Stage) node("#mainBorderPane").getScene().getWindow()).getTitle());
        assertEquals("5b1f0c3e-7a2d-4c8e-9f10-2a3b4c5d6e01", SessionManager.getShopId());
        assertEquals("Quincaillerie Baobab", SessionManager.getShopName());
        assertEquals(OWNER, SessionManager.getSavedEmail());
    }

    @Test
    void forgotPasswordResetsWithTheCodeAndRefusesDifferentPasswords() {
        clickOn("#forgotPasswordLink");
        waitUntil(() -> lookup("#sendOtpButton").tryQuery().isPresent());
        // The dialog also has an #emailField, so the lookup is limited to the dialog's root to
        // avoid typing into the login view.
        javafx.scene.Node dialog = node("#sendOtpButton").getScene().getRoot();
        clickOn(from(dialog).lookup("#emailField").<javafx.scene.Node>query()).write(OWNER);
        clickOn("#sendOtpButton");
        waitUntil(() -> node("#resetStep").isVisible());
        // The reset code is read from the stub server, which records the last code issued for each
        // email.
        String code = StubServer.api().lastOtp(OWNER);
        assertNotNull(code);

        clickOn("#otpField").write(code);
        clickOn("#newPasswordField").write("Nouveau@2026");
        // The confirmation differs from the new password, so the reset is refused locally with a
        // mismatch message.
        clickOn("#confirmPasswordField").write("Autre@20266");
        clickOn("#confirmResetButton");
        assertEquals("Les mots de passe ne correspondent pas.", text("#messageLabel"));

        // The text is set through interact so that it changes on the FX thread.
        interact(() -> ((javafx.scene.control.TextField) node("#confirmPasswordField")).setText("Nouveau@2026"));
        clickOn("#confirmResetButton");
        waitUntil(() -> text("#messageLabel").contains("réinitialisé avec succès"));
        clickOn("#backToLoginLink");

        login(OWNER, "Nouveau@2026");
        waitUntil(() -> lookup("#mainBorderPane").tryQuery().isPresent());
    }

    @Test
    void dashboardShowsTheFiguresOfTheChosenDate() {
        loginOwner();
        // The figures for the initial date show two pending orders and no sales.
        waitUntil(() -> text("#pendingOrdersLabel").equals("2"));
        assertEquals("0", text("#todaySalesLabel"));
        interact(() -> node("#dateFilterPicker", DatePicker.class).setValue(LocalDate.of(2026, 12, 10)));
        waitUntil(() -> text("#todaySalesLabel").equals("3"));
        // Seeded invoices of that day: 48 500 + 6 000 + 18 000; fees 1 % in shop, 2 % online.
        assertEquals(72500, digits("#todayRevenueLabel"));
        assertEquals(360, digits("#todayPlatformCommissionLabel"));
        assertEquals(905, digits("#todayServiceFeesLabel"));
        assertEquals("1", text("#outOfStockLabel"));
        // The 7 days ending on Thursday 10: the 9th (Wednesday) sold 52 000, the other days nothing.
        BarChart<String, Number> chart = node("#salesChart");
        // toMap throws on a duplicate key, so the chart must have exactly one bar per weekday
        // label.
        Map<String, Double> bars = chart.getData().get(0).getData().stream()
                .collect(Collectors.toMap(XYChart.Data::getXValue, bar -> bar.getYValue().doubleValue()));
        assertEquals(Map.of("Lun", 0.0, "Mar", 0.0, "Mer", 52000.0, "Jeu", 72500.0, "Ven", 0.0, "Sam", 0.0, "Dim", 0.0), bars);
    }

    @Test
    void payCommissionShowsTheAmountAndAWaveQrCode() throws Exception {
        loginOwner();
        interact(() -> node("#dateFilterPicker", DatePicker.class).setValue(LocalDate.of(2026, 12, 10)));
        waitUntil(() -> text("#todaySalesLabel").equals("3"));
        clickOn("#payCommissionBtn");
        waitUntil(() -> lookup("#waveBtn").tryQuery().isPresent());
        // The amount to pay is the commission plus the service fees: 360 + 905 = 1265.
        assertEquals(1265, digits("#amountToPayLabel"));
        // In French, thousands are grouped with a space: the code still carries a plain number.
        Locale locale = Locale.getDefault();
        // The French locale is set only while the click builds the QR code, then restored in
        // finally so later tests keep their default.
        Locale.setDefault(Locale.FRANCE);
        try {
            clickOn("#waveBtn");
        } finally {
            Locale.setDefault(locale);
        }
        BufferedImageLuminanceSource qr = new BufferedImageLuminanceSource(
                SwingFXUtils.fromFXImage(node("#qrCodeImageView", ImageView.class).getImage(), null));
        assertEquals("WAVE|PHONE:770000000|AMOUNT:1265",
                new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(qr))).getText());
        // The window is taken before the click because the button's scene is closing.
        Window dialog = node("#confirmPaymentBtn").getScene().getWindow();
        clickOn("#confirmPaymentBtn");
        assertTrue(!dialog.isShowing());
        notice("Wave a été simulé");
    }

    @Test
    void logoutReturnsToLoginAndDropsTheToken() {
        loginOwner();
        String token = SessionManager.getToken();
        clickOn("#logoutBtn");
        waitUntil(() -> lookup("#loginButton").tryQuery().isPresent());
        assertNull(SessionManager.getToken());
        // The server no longer takes the old token either.
        AssertionError refused = org.junit.jupiter.api.Assertions.assertThrows(AssertionError.class,
                () -> post("/auth/logout", token, "{}"));
        assertTrue(refused.getMessage().startsWith("401"));
        assertEquals("Qstore - Connexion", title());
    }

    private long digits(String query) {
        // Every non-digit is dropped, so a text such as "72 500 FCFA" gives 72500. A minus sign or
        // decimal separator would be lost as well.
        return Long.parseLong(text(query).replaceAll("[^0-9]", ""));
    }

    private <T> T node(String query, Class<T> type) {
        // Throws ClassCastException if the node found is not of the requested type.
        return type.cast(lookup(query).query());
    }
}
