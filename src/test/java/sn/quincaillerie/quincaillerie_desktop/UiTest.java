package sn.quincaillerie.quincaillerie_desktop;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

import sn.quincaillerie.quincaillerie_desktop.config.AppConfig;
import sn.quincaillerie.quincaillerie_desktop.utils.SessionManager;
import sn.quincaillerie.stub.StubServer;

/**
 * Base of the UI tests: the stand-in backend runs in-process (seed data put back before each
 * test), the program starts from HelloApplication, and the user acts through the views.
 */
public abstract class UiTest extends FxRobot {

    protected static final String OWNER = "owner@qstore.sn";
    protected static final String OWNER_PASSWORD = "Owner@2026";

    @BeforeAll
    static void startStub() throws Exception {
        // Must run before setupApplication, which starts the program on this primary stage.
        FxToolkit.registerPrimaryStage();
        // The port comes from the stub.port system property, or 18080 if it is unset.
        StubServer.start(Integer.getInteger("stub.port", 18080));
    }

    @BeforeEach
    void startProgram() throws Exception {
        // The seed is restored and saved preferences are cleared before the program starts, so
        // nothing kept by an earlier test reaches this one.
        StubServer.reset();
        SessionManager.clearAllPreferences();
        FxToolkit.setupApplication(HelloApplication.class);
    }

    @AfterEach
    void closeWindows() throws Exception {
        FxToolkit.cleanupStages();
    }

    protected void waitUntil(BooleanSupplier condition) {
        try {
            WaitForAsyncUtils.waitFor(15, TimeUnit.SECONDS, condition::getAsBoolean);
        } catch (Exception e) {
            // The open notices go into the failure, so an alert that blocked the view shows up
            // there.
            throw new AssertionError("condition not met in 15 s; notices: " + notices(), e);
        }
        // Runs pending FX events so the views are up to date before the caller asserts.
        WaitForAsyncUtils.waitForFxEvents();
    }

    protected void login(String email, String password) {
        clickOn("#emailField").write(email);
        clickOn("#passwordField").write(password);
        clickOn("#loginButton");
    }

    /** Logs the owner in and waits for the dashboard. */
    protected void loginOwner() {
        login(OWNER, OWNER_PASSWORD);
        waitUntil(() -> lookup("#mainBorderPane").tryQuery().isPresent());
    }

    /** Opens a screen from the dashboard's side bar and waits for one of its nodes. */
    protected void open(String button, String node) {
        clickOn(button);
        waitUntil(() -> lookup(node).tryQuery().isPresent());
    }

    protected String text(String query) {
        return lookup(query).queryAs(Labeled.class).getText();
    }

    /** "Header: content" of every notice (alert) now showing. */
    protected List<String> notices() {
        // Alerts are recognised by their DialogPane root; a missing header reads as "null:
        // content".
        return Window.getWindows().stream()
                .filter(w -> w.isShowing() && w.getScene() != null && w.getScene().getRoot() instanceof DialogPane)
                .map(w -> (DialogPane) w.getScene().getRoot())
                .map(d -> d.getHeaderText() + ": " + d.getContentText())
                .collect(Collectors.toList());
    }

    /** Waits for a notice containing the text, closes the notices, and returns that one. */
    protected String notice(String part) {
        waitUntil(() -> notices().stream().anyMatch(n -> n.contains(part)));
        // When several notices match, the first one is returned.
        String notice = notices().stream().filter(n -> n.contains(part)).findFirst().orElseThrow();
        // Iterates over a copy, because hiding a window removes it from the live window list.
        interact(() -> List.copyOf(Window.getWindows()).stream()
                .filter(w -> w.getScene() != null && w.getScene().getRoot() instanceof DialogPane)
                .forEach(Window::hide));
        // Without a window manager, focus does not come back by itself to the window below.
        interact(() -> Window.getWindows().stream().filter(Window::isShowing).reduce((a, b) -> b)
                .ifPresent(Window::requestFocus));
        return notice;
    }

    protected long noticeCount(String part) {
        return notices().stream().filter(n -> n.contains(part)).count();
    }

    /**
     * Does the action while the stand-in answers nothing for 4 s (its calls wait for its lock), and
     * gives how many ms the action took: a screen that waits for the server on the FX thread takes
     * them all.
     */
    protected long whileServerBusy(Runnable action) throws Exception {
        CountDownLatch busy = new CountDownLatch(1);
        Thread server = new Thread(() -> {
            // Holding the StubServer.api() lock blocks the server's calls; the latch is released
            // only once the lock is held, so the action starts against a busy server.
            synchronized (StubServer.api()) {
                busy.countDown();
                sleep(4000);
            }
        });
        server.start();
        busy.await();
        long start = System.nanoTime();
        action.run();
        // Nanoseconds to milliseconds.
        long elapsed = (System.nanoTime() - start) / 1_000_000;
        // Joined so the lock is free again before the next step.
        server.join();
        return elapsed;
    }

    /** A JSON POST to the stand-in, as another app (a driver's, a customer's) sends it. */
    protected static String post(String path, String token, String json) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(AppConfig.API_BASE_URL + path))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(json));
        if (token != null) {
            request.header("Authorization", "Bearer " + token);
        }
        HttpResponse<String> response = HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
        // Any status of 300 or above fails the test, with the body in the message.
        if (response.statusCode() >= 300) {
            throw new AssertionError(response.statusCode() + " " + response.body());
        }
        return response.body();
    }

    /** The token of a seeded account, logged in through the API. */
    protected static String tokenOf(String email, String password) throws Exception {
        String body = post("/auth/login", null, "{\"email\":\"" + email + "\",\"password\":\"" + password + "\"}");
        // Without a match (no token, or a line break in the body), replaceAll returns the whole
        // body unchanged.
        return body.replaceAll(".*\"token\":\"([^\"]+)\".*", "$1");
    }

    protected <T extends Node> T node(String query) {
        return lookup(query).query();
    }
}
