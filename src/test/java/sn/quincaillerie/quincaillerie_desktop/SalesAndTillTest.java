/*
 * Drives the till, in the owner's new-sale window and in the cashier's own view, and the sales
 * list. It checks results both on screen and through the services: stock drops by what was sold, a
 * PDF invoice is written and readable, and refusals leave the cart as it was. Two tests have
 * another till empty a product between filling the cart and validating, and they check that the
 * sale is stopped with no invoice and no stock change. Helpers read stock as a name-to-quantity
 * map, pick products from the search combo's drop-down, and extract text from the PDF whose path a
 * notice shows.
 */
package sn.quincaillerie.quincaillerie_desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Labeled;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;
import org.testfx.util.WaitForAsyncUtils;

import sn.quincaillerie.quincaillerie_desktop.model.Product;
import sn.quincaillerie.quincaillerie_desktop.model.Sale;
import sn.quincaillerie.quincaillerie_desktop.model.StockAdjustmentRequestDto;
import sn.quincaillerie.quincaillerie_desktop.service.ProductService;
import sn.quincaillerie.quincaillerie_desktop.service.SaleService;
import sn.quincaillerie.quincaillerie_desktop.utils.SessionManager;

class SalesAndTillTest extends UiTest {

    private static final String MARTEAU = "Marteau 500 g";
    private static final String AMPOULE = "Ampoule LED 12W";

    private Map<String, Integer> stock() throws Exception {
        // Reads up to 100 products into a name → quantity map; toMap throws if two products share
        // a name.
        return ProductService.getAllProductsForShop(0, 100).stream()
                .collect(Collectors.toMap(Product::getName, Product::getQuantity));
    }

    /** Another till sells all that is left of the product. */
    private void anotherTillEmpties(String name) throws Exception {
        // Takes the first search hit from a page of size 1, so the name given must be the top
        // match.
        Product product = ProductService.searchProducts(SessionManager.getShopId(), name, null, 0, 1).get(0);
        StockAdjustmentRequestDto exit = new StockAdjustmentRequestDto();
        exit.setProductId(UUID.fromString(product.getId()));
        // An EXIT of the product's whole quantity leaves it at zero, which assertSaleStopped
        // checks.
        exit.setQuantity(product.getQuantity());
        exit.setAdjustmentType("EXIT");
        exit.setReason("Vente");
        exit.setShopId(UUID.fromString(SessionManager.getShopId()));
        ProductService.adjustProductStock(exit);
    }

    /** A sale stopped by a product that ran out: no invoice, and the stock as it was. */
    private void assertSaleStopped(Map<String, Integer> before) throws Exception {
        notice("Impossible de mettre à jour le stock pour " + AMPOULE);
        assertEquals(before.get(MARTEAU), stock().get(MARTEAU));
        assertEquals(0, stock().get(AMPOULE));
        // The seed holds four sales, so a count still at 4 means no invoice was saved.
        assertEquals(4, SaleService.getAllSalesForShop(0, 100).size());
        // The cart still holds both products, so the user can correct it.
        assertEquals(2, lookup("#cartTable").queryTableView().getItems().size());
    }

    /**
     * Types in the till's search box and picks the product in the list that drops down; types
     * again when the list closed before it could be clicked.
     */
    private void pick(String typed, String name) throws Exception {
        TextField editor = lookup("#productSearchCombo").<ComboBox<?>>query().getEditor();
        // The loop runs while no drop-down cell shows the name; each pass retypes the text so the
        // list opens again.
        for (int attempt = 1; cell(name).isEmpty(); attempt++) {
            // The whole current editor text is erased first, so the typed text replaces any
            // earlier attempt.
            clickOn(editor).eraseText(editor.getText().length()).write(typed);
            try {
                WaitForAsyncUtils.waitFor(5, TimeUnit.SECONDS, () -> cell(name).isPresent());
            } catch (TimeoutException e) {
                // A timeout on attempt 1 or 2 only retries; a timeout on attempt 3 fails with this
                // message.
                assertTrue(attempt < 3, "no list entry " + name);
            }
        }
        clickOn(cell(name).get());
    }

    private Optional<Node> cell(String name) {
        // Returns the first list cell anywhere on screen whose text equals the name exactly.
        return lookup(".list-cell").queryAll().stream().filter(c -> name.equals(((Labeled) c).getText())).findFirst();
    }

    private String pdfText(String notice) throws Exception {
        // The path is taken from the first '/' to the end of the notice, so the notice has to end
        // with an absolute path starting with '/'.
        File pdf = new File(notice.substring(notice.indexOf('/')).trim());
        // ISO-8859-1 maps every byte to one character, so decoding cannot fail and the "%PDF"
        // header is compared byte for byte.
        assertTrue(new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1").startsWith("%PDF"));
        // Loader.loadPDF opens the file with PDFBox, and try-with-resources closes the document
        // after the text is extracted.
        try (PDDocument document = Loader.loadPDF(pdf)) {
            return new PDFTextStripper().getText(document);
        }
    }

    @Test
    void newSaleInCashLowersStockAndListsTheSale() throws Exception {
        loginOwner();
        Map<String, Integer> before = stock();
        open("#salesBtn", "#salesTable");
        clickOn("#newSaleBtn");
        waitUntil(() -> lookup("#validateSaleBtn").tryQuery().isPresent());

        // This barcode adds the hammer: it becomes cart row 0, whose spinner is raised below.
        clickOn(lookup("#productSearchCombo").<ComboBox<?>>query().getEditor()).write("6001000000080");
        clickOn("#addItemBtn");
        waitUntil(() -> lookup("#cartTable").queryTableView().getItems().size() == 1);
        pick("Ampoule", AMPOULE);
        waitUntil(() -> lookup("#cartTable").queryTableView().getItems().size() == 2);
        // Raise the hammer's quantity to 2 with its spinner.
        Node increment = lookup("#cartTable .increment-arrow-button").queryAll().stream()
                .filter(n -> parentCell(n).getIndex() == 0).findFirst().orElseThrow();
        clickOn(increment);
        // Two hammers at 3500 (7000, as the cashier test shows) plus one bulb at 1500 give 8500.
        waitUntil(() -> text("#totalAmountLabel").replaceAll("[^0-9]", "").equals("8500"));

        clickOn("#validateSaleBtn");
        // notice() returns the whole "header: content" text, and pdfText takes the file path from
        // it.
        String pdf = notice("Le PDF se trouve ici");
        assertTrue(pdfText(pdf).contains(MARTEAU));
        // After a successful sale the cart is emptied for the next customer.
        waitUntil(() -> lookup("#cartTable").queryTableView().getItems().isEmpty());
        Map<String, Integer> after = stock();
        assertEquals(before.get(MARTEAU) - 2, after.get(MARTEAU));
        assertEquals(before.get(AMPOULE) - 1, after.get(AMPOULE));

        // The sale window is closed so the sales table behind it can be read; it now holds 5
        // sales, with the new one first.
        interact(() -> ((Stage) lookup("#validateSaleBtn").query().getScene().getWindow()).close());
        TableView<Sale> sales = lookup("#salesTable").queryTableView();
        waitUntil(() -> sales.getItems().size() == 5);
        assertEquals(8500, sales.getItems().get(0).getAmount());
        assertEquals("Client Anonyme", sales.getItems().get(0).getCustomer());
    }

    private static TableCell<?, ?> parentCell(Node node) {
        Node n = node;
        // Walks up the parents until it reaches a TableCell; a node outside any cell ends in a
        // NullPointerException.
        while (!(n instanceof TableCell)) {
            n = n.getParent();
        }
        return (TableCell<?, ?>) n;
    }

    @Test
    void unknownProductAndLoanWithoutPhoneAreRefused() throws Exception {
        loginOwner();
        open("#salesBtn", "#salesTable");
        clickOn("#newSaleBtn");
        waitUntil(() -> lookup("#validateSaleBtn").tryQuery().isPresent());
        // This barcode matches no product, so the add is refused with a notice quoting it.
        clickOn(lookup("#productSearchCombo").<ComboBox<?>>query().getEditor()).write("9999999999999");
        clickOn("#addItemBtn");
        notice("Aucun produit trouvé pour: 9999999999999");
        pick("Marteau", MARTEAU);
        clickOn("#loanCheckBox");
        // Ticking the loan box switches the payment method to "Prêt".
        assertEquals("Prêt", lookup("#paymentMethodCombo").<ComboBox<?>>query().getValue());
        clickOn("#customerNameField").write("Mamadou Sarr");
        clickOn("#validateSaleBtn");
        // A loan needs the customer's name and phone; with the phone missing the sale is refused
        // and the single hammer line stays.
        notice("renseignez au minimum le nom et le téléphone du client");
        assertEquals(1, lookup("#cartTable").queryTableView().getItems().size());
    }

    @Test
    void newSaleStopsWhenAnotherTillEmptiedAProduct() throws Exception {
        loginOwner();
        open("#salesBtn", "#salesTable");
        clickOn("#newSaleBtn");
        waitUntil(() -> lookup("#validateSaleBtn").tryQuery().isPresent());
        pick("Marteau", MARTEAU);
        pick("Ampoule", AMPOULE);
        // The stock is read after the cart is filled, but before the other till empties the bulb.
        Map<String, Integer> before = stock();
        anotherTillEmpties(AMPOULE);
        clickOn("#validateSaleBtn");
        assertSaleStopped(before);
    }

    @Test
    void cashierSaleStopsWhenAnotherTillEmptiedAProduct() throws Exception {
        // The cashier account lands straight on the till, with no dashboard, so the test waits for
        // the validate button.
        login("caisse@qstore.sn", "Caisse@2026");
        waitUntil(() -> lookup("#validateSaleBtn").tryQuery().isPresent());
        pick("Marteau", MARTEAU);
        pick("Ampoule", AMPOULE);
        Map<String, Integer> before = stock();
        anotherTillEmpties(AMPOULE);
        clickOn("#validateSaleBtn");
        assertSaleStopped(before);
    }

    @Test
    void employeeSellsFromTheCashierView() throws Exception {
        login("caisse@qstore.sn", "Caisse@2026");
        waitUntil(() -> lookup("#validateSaleBtn").tryQuery().isPresent());
        assertEquals("Qstore - Caisse", ((Stage) lookup("#validateSaleBtn").query().getScene().getWindow()).getTitle());
        pick("Marteau", MARTEAU);
        pick("Marteau", MARTEAU);
        waitUntil(() -> text("#totalAmountLabel").replaceAll("[^0-9]", "").equals("7000"));
        assertEquals(2, ((sn.quincaillerie.quincaillerie_desktop.controller.CashierController.CartItem)
                lookup("#cartTable").queryTableView().getItems().get(0)).getQuantity());
        clickOn("#validateSaleBtn");
        notice("Le PDF se trouve ici");
        waitUntil(() -> lookup("#cartTable").queryTableView().getItems().isEmpty());
        // After the sale the total goes back to 0.
        assertEquals("0", text("#totalAmountLabel").replaceAll("[^0-9]", ""));
    }

    @Test
    void salesFilterByPeriodAndByInvoiceNumber() {
        loginOwner();
        open("#salesBtn", "#salesTable");
        TableView<Sale> sales = lookup("#salesTable").queryTableView();
        waitUntil(() -> sales.getItems().size() == 4);
        interact(() -> {
            lookup("#startDate").<DatePicker>query().setValue(LocalDate.of(2026, 12, 10));
            lookup("#endDate").<DatePicker>query().setValue(LocalDate.of(2026, 12, 10));
        });
        clickOn("#filterBtn");
        notice("Recherche des factures");
        // Only the three sales dated 10/12/2026 remain, newest first.
        waitUntil(() -> numbers(sales).equals(List.of("FAC-2026-0003", "FAC-2026-0002", "FAC-2026-0001")));

        interact(() -> {
            lookup("#startDate").<DatePicker>query().setValue(null);
            lookup("#endDate").<DatePicker>query().setValue(null);
        });
        // A partial number is enough: "0004" finds FAC-2026-0004.
        clickOn("#searchInvoiceField").write("0004");
        clickOn("#filterBtn");
        notice("Recherche des factures");
        waitUntil(() -> numbers(sales).equals(List.of("FAC-2026-0004")));

        interact(() -> lookup("#searchInvoiceField").<TextField>query().clear());
        clickOn("#filterBtn");
        notice("Recherche des factures");
        // With the search and the dates cleared, all four sales come back.
        waitUntil(() -> sales.getItems().size() == 4);
    }

    private static List<String> numbers(TableView<Sale> sales) {
        return sales.getItems().stream().map(Sale::getInvoiceNumber).collect(Collectors.toList());
    }

    @Test
    void viewButtonWritesTheInvoicePdfAndPrintingNeedsAPrinter() throws Exception {
        loginOwner();
        open("#salesBtn", "#salesTable");
        TableView<Sale> sales = lookup("#salesTable").queryTableView();
        waitUntil(() -> sales.getItems().size() == 4);
        assertEquals("FAC-2026-0003", sales.getItems().get(0).getInvoiceNumber());
        // The lookup is by text: some node must show the first sale's date and time.
        assertTrue(lookup("10/12/2026 16:05").tryQuery().isPresent());
        Button view = lookup("#salesTable .button").queryAll().stream().map(Button.class::cast)
                .filter(b -> "👁️".equals(b.getText()) && parentCell(b).getIndex() == 0).findFirst().orElseThrow();
        clickOn(view);
        String text = pdfText(notice("PDF disponible ici"));
        assertTrue(text.contains("FACTURE FAC-2026-0003"), text);
        // The PDF line has the name, three spaces, the quantity and " x", so the layout is checked
        // along with the content.
        assertTrue(text.contains("Peinture blanche 20 L   1 x"), text);

        // This machine has no printer: printing says so.
        clickOn(lookup("#salesTable .button").queryAll().stream().map(Button.class::cast)
                .filter(b -> "🖨️".equals(b.getText()) && parentCell(b).getIndex() == 0).findFirst().orElseThrow());
        notice("Aucune imprimante");
    }
}
