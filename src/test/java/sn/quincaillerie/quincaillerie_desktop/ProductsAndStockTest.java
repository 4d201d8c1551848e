/*
 * Exercises the products and stock screens as the owner, on seed data that UiTest puts back before
 * each test. Each test opens a screen from the side bar, waits for its asynchronously filled
 * table, and acts through fields, buttons and dialogs. It reads the results back from the
 * TableView items through the table, names and row helpers. The tests cover paging of ten rows,
 * text search and category filtering, the add-product dialog and its validation, and the stock
 * value, warnings and sold counts, including more than a thousand invoices. They also cover stock
 * filtering and adjustments through each row's dialog.
 */
package sn.quincaillerie.quincaillerie_desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Labeled;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.control.TableView;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import sn.quincaillerie.quincaillerie_desktop.model.Product;
import sn.quincaillerie.quincaillerie_desktop.utils.SessionManager;
import sn.quincaillerie.stub.Store;
import sn.quincaillerie.stub.StubServer;

class ProductsAndStockTest extends UiTest {

    @BeforeEach
    void loginAsOwner() {
        loginOwner();
    }

    /**
     * The table is looked up on each call instead of being kept in a field, so conditions passed
     * to waitUntil always read the node present at that moment.
     */
    private TableView<Product> table(String query) {
        return lookup(query).queryTableView();
    }

    private List<String> names(String query) {
        return table(query).getItems().stream().map(Product::getName).collect(Collectors.toList());
    }

    private Product row(String query, String name) {
        // Throws, failing the test, when no row on the current page has exactly that name.
        return table(query).getItems().stream().filter(p -> p.getName().equals(name)).findFirst().orElseThrow();
    }

    @Test
    void productsAreListedSearchedFilteredAndPaged() {
        open("#productsBtn", "#productsTable");
        // The first page holds ten rows; the next page shows the remaining two, so the seed has
        // twelve products.
        waitUntil(() -> table("#productsTable").getItems().size() == 10);
        assertEquals("Ampoule LED 12W", names("#productsTable").get(0));
        // %,.0f uses the JVM default locale's grouping separator, so the expected text follows
        // that locale; for example, 1500.0 gives "1,500 FCFA" in an English locale.
        String price = String.format("%,.0f FCFA", 1500.0);
        // Scans every table cell in the scene for one whose text equals that price, whatever its
        // column or row.
        assertTrue(lookup(".table-cell").queryAll().stream().anyMatch(c -> price.equals(((Labeled) c).getText())));

        clickOn("#nextPageBtn");
        // Paging answers asynchronously, so the test waits for the exact second-page list instead
        // of asserting at once.
        waitUntil(() -> names("#productsTable").equals(List.of("Perceuse 750W", "Tournevis (jeu de 6)")));
        clickOn("#previousPageBtn");
        waitUntil(() -> table("#productsTable").getItems().size() == 10);

        clickOn("#searchField").write("marteau");
        clickOn("#searchBtn");
        waitUntil(() -> names("#productsTable").equals(List.of("Marteau 500 g")));

        // clear() changes a control, so it runs inside interact on the FX thread.
        interact(() -> lookup("#searchField").<TextField>query().clear());
        clickOn("#searchBtn");
        // The category is set straight on the combo, and the filtered list appears without
        // pressing search, as the wait shows; the four tools come sorted by name.
        interact(() -> lookup("#categoryFilter").<ComboBox<String>>query().setValue("Outils"));
        waitUntil(() -> names("#productsTable").equals(List.of("Brouette 90L", "Marteau 500 g", "Perceuse 750W", "Tournevis (jeu de 6)")));
    }

    @Test
    void addProductSavesFromTheDialogAndRefusesAnEmptyName() {
        open("#productsBtn", "#productsTable");
        clickOn("#addProductBtn");
        // The dialog opens asynchronously, and the presence of its save button marks it as shown.
        waitUntil(() -> lookup("#saveBtn").tryQuery().isPresent());
        clickOn("#priceField").write("2500");
        clickOn("#quantityField").write("30");
        // The name is left empty on purpose, so saving must be refused with the dialog still open.
        clickOn("#saveBtn");
        notice("Le nom du produit est obligatoire.");
        assertTrue(lookup("#saveBtn").tryQuery().isPresent());

        clickOn("#nameField").write("Cadenas 40 mm");
        clickOn("#barcodeField").write("6001000000134");
        clickOn("#minStockField").write("5");
        clickOn("#saveBtn");
        // The save button disappearing means the dialog closed, that is, the product was saved.
        waitUntil(() -> lookup("#saveBtn").tryQuery().isEmpty());
        clickOn("#searchField").write("cadenas");
        clickOn("#searchBtn");
        waitUntil(() -> names("#productsTable").equals(List.of("Cadenas 40 mm")));
        assertEquals(30, row("#productsTable", "Cadenas 40 mm").getQuantity());
        // A quantity of 30 against a minimum of 5 gives the "En stock" status.
        assertEquals("En stock", row("#productsTable", "Cadenas 40 mm").getStatus());
    }

    @Test
    void addProductRefusesAPriceThatIsNotANumber() {
        open("#productsBtn", "#productsTable");
        clickOn("#addProductBtn");
        waitUntil(() -> lookup("#saveBtn").tryQuery().isPresent());
        clickOn("#nameField").write("Pelle");
        // A price in words must be refused by the number check, and the dialog stays open as the
        // next assertion shows.
        clickOn("#priceField").write("deux mille");
        clickOn("#quantityField").write("3");
        clickOn("#saveBtn");
        notice("doivent être des nombres");
        assertTrue(lookup("#saveBtn").tryQuery().isPresent());
    }

    @Test
    void stockShowsTheSeedValueAndWarnings() {
        open("#stockBtn", "#stockTable");
        // Σ price × quantity of the seed; first page (by name) holds 3 products at or under their
        // alert level and 1 at zero.
        waitUntil(() -> !text("#stockValueLabel").isEmpty());
        assertEquals(1970500, Long.parseLong(text("#stockValueLabel").replaceAll("[^0-9]", "")));
        // The warning labels fill after the value label, so this one is waited for instead of read
        // at once.
        waitUntil(() -> text("#lowStockWarning").equals("3 produits"));
        assertEquals("1 produits", text("#outOfStockWarning"));
        // Sold counts come from the seeded invoices: 10 bags of cement.
        assertEquals(10, row("#stockTable", "Ciment CPJ 45 (50 kg)").getSoldCount());
    }

    @Test
    void stockCountsTheSalesBeyondTheFirstThousand() {
        // A thousand more sales of one bag of cement, newer than the seeded ten bags.
        for (int i = 0; i < 1000; i++) {
            Store.Item item = new Store.Item();
            item.productId = "b0000000-0000-4000-8000-000000000004";
            item.productName = "Ciment CPJ 45 (50 kg)";
            item.quantity = 1;
            item.unitPrice = 4500;
            item.totalPrice = 4500;
            Store.Invoice invoice = new Store.Invoice();
            // The numbers run from FAC-2026-10 to FAC-2026-1999, so none of them clashes with the
            // seeded FAC-2026-000x invoices.
            invoice.invoiceNumber = "FAC-2026-1" + i;
            invoice.items = List.of(item);
            // The invoices are saved straight through the stub's API with the logged-in session's
            // token and shop, without going through the UI.
            StubServer.api().saveInvoice("Bearer " + SessionManager.getToken(), SessionManager.getShopId(), invoice);
        }
        open("#stockBtn", "#stockTable");
        waitUntil(() -> table("#stockTable").getItems().size() == 10);
        // The ten seeded bags plus the thousand new ones give 1010, so the screen has to count
        // invoices beyond the first thousand.
        waitUntil(() -> row("#stockTable", "Ciment CPJ 45 (50 kg)").getSoldCount() == 1010);
    }

    @Test
    void stockSearchNarrowsByTextAndByStatus() {
        open("#stockBtn", "#stockTable");
        waitUntil(() -> table("#stockTable").getItems().size() == 10);
        clickOn("#searchField").write("ciment");
        clickOn("#searchBtn");
        // notice() also closes the dialog, which lets the table be checked afterwards.
        notice("Filtrage de l'inventaire");
        waitUntil(() -> names("#stockTable").equals(List.of("Ciment CPJ 45 (50 kg)")));

        interact(() -> lookup("#searchField").<TextField>query().clear());
        // Only the nails are at zero; with this filter the warnings count the shown rows only: 1
        // out of stock and 0 low.
        interact(() -> lookup("#statusFilter").<ComboBox<String>>query().setValue("Rupture de stock"));
        clickOn("#searchBtn");
        notice("Filtrage de l'inventaire");
        waitUntil(() -> names("#stockTable").equals(List.of("Clous 70 mm (1 kg)")));
        assertEquals("1 produits", text("#outOfStockWarning"));
        assertEquals("0 produits", text("#lowStockWarning"));

        interact(() -> lookup("#statusFilter").<ComboBox<String>>query().setValue("Tous les statuts"));
        clickOn("#searchBtn");
        notice("Filtrage de l'inventaire");
        waitUntil(() -> table("#stockTable").getItems().size() == 10);
    }

    @Test
    void adjustStockEntryThenExitAndItsErrors() {
        open("#stockBtn", "#stockTable");
        waitUntil(() -> table("#stockTable").getItems().size() == 10);
        // This is the row index on the current page, which adjust() uses to find that row's
        // button.
        int marteau = names("#stockTable").indexOf("Marteau 500 g");

        adjust(marteau, "5", true, "Livraison fournisseur");
        // Entering 5 takes the hammer from 25 to 30, and the movement is then recorded.
        waitUntil(() -> row("#stockTable", "Marteau 500 g").getQuantity() == 30);
        assertFalse(row("#stockTable", "Marteau 500 g").getLastMovement() == null);

        adjust(marteau, "12", false, "Casse");
        // Taking out 12 leaves 30 − 12 = 18.
        waitUntil(() -> row("#stockTable", "Marteau 500 g").getQuantity() == 18);

        // 100 is more than the 18 in stock, so the exit is refused and the dialog stays open.
        adjust(marteau, "100", false, "Inventaire");
        notice("Stock insuffisant pour Marteau 500 g");
        assertTrue(lookup("#confirmBtn").tryQuery().isPresent());
        clickOn("#cancelBtn");
        waitUntil(() -> lookup("#confirmBtn").tryQuery().isEmpty());

        // An empty reason makes adjust() skip the text area, so the reason check fires; after
        // cancelling, the quantity is still 18.
        adjust(marteau, "1", true, "");
        notice("Veuillez indiquer un motif");
        clickOn("#cancelBtn");
        waitUntil(() -> row("#stockTable", "Marteau 500 g").getQuantity() == 18);
    }

    /** Opens the row's adjust dialog and confirms; the dialog stays open on an error. */
    private void adjust(int rowIndex, String quantity, boolean entry, String reason) {
        // Only the stock table's buttons showing the 📊 text are kept, one for each row.
        List<Node> buttons = lookup("#stockTable .button").queryAll().stream()
                .filter(b -> "📊".equals(((javafx.scene.control.Button) b).getText())).collect(Collectors.toList());
        Node button = buttons.stream()
                .filter(b -> ((javafx.scene.control.TableCell<?, ?>) b.getParent().getParent()).getIndex() == rowIndex)
                .findFirst().orElseThrow();
        clickOn(button);
        waitUntil(() -> lookup("#confirmBtn").tryQuery().isPresent());
        // The dialog must preselect the row's product, which shows as the text of the combo's
        // button cell.
        assertEquals(names("#stockTable").get(rowIndex), lookup("#productCombo").<ComboBox<?>>query().getButtonCell().getText());
        Node spinner = lookup("#quantitySpinner").query();
        // eraseText(5) removes up to five characters of the current value before typing, and ENTER
        // commits the editor text to the spinner's value.
        clickOn(((Spinner<?>) spinner).getEditor()).eraseText(5).write(quantity).type(KeyCode.ENTER);
        clickOn(entry ? "#entryRadio" : "#exitRadio");
        if (!reason.isEmpty()) {
            clickOn("#reasonTextArea").write(reason);
        }
        clickOn("#confirmBtn");
    }
}
