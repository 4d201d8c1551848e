/*
 * Shows the shop's sales in a JavaFX table and lets the user filter them, open the new-sale
 * dialog, and view or print a PDF invoice for any row. initialize sets up the column and button
 * factories before the first load, so rows are rendered with them as soon as data arrives.
 * loadSales and applyPeriodFilter both fetch through SaleService on a background thread, then use
 * Platform.runLater to replace the contents of the shared sales list on the FX thread. The view
 * and print buttons build the same invoice data from the row's Sale and the session's shop
 * details. Viewing writes a temp PDF and tries to open it, while printing hands the data and the
 * owner window to InvoiceGenerator.generateInvoice.
 */
package sn.quincaillerie.quincaillerie_desktop.controller;

import java.io.IOException;
import java.time.LocalDate;
import java.util.List;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

import sn.quincaillerie.quincaillerie_desktop.model.Sale;
import sn.quincaillerie.quincaillerie_desktop.model.ShopDetailsDto;
import sn.quincaillerie.quincaillerie_desktop.service.SaleService;
import sn.quincaillerie.quincaillerie_desktop.utils.DialogUtil;
import sn.quincaillerie.quincaillerie_desktop.utils.ExternalFileOpener;
import sn.quincaillerie.quincaillerie_desktop.utils.InvoiceGenerator;
import sn.quincaillerie.quincaillerie_desktop.utils.NotificationUtil;
import sn.quincaillerie.quincaillerie_desktop.utils.SessionManager;

public class SalesController {

    @FXML private DatePicker startDate;
    @FXML private DatePicker endDate;
    @FXML private TextField searchInvoiceField;

    @FXML private TableView<Sale> salesTable;
    @FXML private TableColumn<Sale, String> invoiceCol;
    @FXML private TableColumn<Sale, String> customerCol;
    @FXML private TableColumn<Sale, Double> amountCol;
    @FXML private TableColumn<Sale, String> paymentCol;
    @FXML private TableColumn<Sale, String> dateCol;
    @FXML private TableColumn<Sale, Void> actionsCol;

    /**
     * Shared by loadSales and applyPeriodFilter, which both replace its contents with setAll
     * instead of creating a new list. loadSales is the method that attaches it to the table.
     */
    private ObservableList<Sale> sales = FXCollections.observableArrayList();

    // Gestion de la pagination
    private int currentPage = 0;
    /**
     * loadSales passes currentPage and pageSize to SaleService.getAllSalesForShop as the page
     * index and size, so page 0 requests the first 10 sales.
     */
    private final int pageSize = 10; // Nombre de ventes par page

    @FXML
    public void initialize() {
        setupTableColumns();
        setupTableActions();
        loadSales();
    }

    private void setupTableColumns() {
        // PropertyValueFactory reads each value through the Sale getter matching the name, for
        // example "invoiceNumber" reads getInvoiceNumber. The date column shows the preformatted
        // dateString, while the filter compares getDate.
        invoiceCol.setCellValueFactory(new PropertyValueFactory<>("invoiceNumber"));
        customerCol.setCellValueFactory(new PropertyValueFactory<>("customer"));
        amountCol.setCellValueFactory(new PropertyValueFactory<>("amount"));
        paymentCol.setCellValueFactory(new PropertyValueFactory<>("paymentMethod"));
        dateCol.setCellValueFactory(new PropertyValueFactory<>("dateString"));

        // Formatage du montant
        amountCol.setCellFactory(column -> new TableCell<Sale, Double>() {
            @Override
            protected void updateItem(Double item, boolean empty) {
                super.updateItem(item, empty);
                // Cells are reused, so empty or null rows must clear their text. Otherwise a value
                // is shown with no decimals and the default locale's grouping, for example 12500.0
                // becomes 12,500 FCFA in an English locale.
                if (empty || item == null) { setText(null); } else { setText(String.format("%,.0f FCFA", item)); }
            }
        });
    }

    private void setupTableActions() {
        actionsCol.setCellFactory(column -> new TableCell<Sale, Void>() {
            // Each cell creates its two buttons once and keeps them while the table recycles the
            // cell for different rows, which is why the handlers find their sale only when
            // clicked.
            private final Button viewBtn = new Button("👁️");
            private final Button printBtn = new Button("🖨️");

            {
                viewBtn.setStyle("-fx-background-color: #2563eb; -fx-text-fill: white; -fx-font-size: 14px; -fx-background-radius: 8; -fx-min-width: 40;");
                printBtn.setStyle("-fx-background-color: #10b981; -fx-text-fill: white; -fx-font-size: 14px; -fx-background-radius: 8; -fx-min-width: 40;");

                viewBtn.setOnAction(e -> {
                    // getIndex gives the row the cell currently shows, so the click acts on that
                    // row's Sale rather than the one the cell was created for. The cast assumes
                    // the table is displayed in a Stage.
                    Sale sale = getTableView().getItems().get(getIndex());
                    Stage ownerStage = (Stage) getTableView().getScene().getWindow();
                    viewSale(sale, ownerStage);
                });

                printBtn.setOnAction(e -> {
                    Sale sale = getTableView().getItems().get(getIndex());
                    Stage ownerStage = (Stage) getTableView().getScene().getWindow();
                    printInvoice(sale, ownerStage);
                });
            }

            @Override
            protected void updateItem(Void item, boolean empty) {
                super.updateItem(item, empty);
                // Recycled cells below the last sale must drop their buttons. Filled rows get a
                // new HBox each update, which moves the same two buttons into it.
                if (empty) {
                    setGraphic(null);
                } else {
                    HBox container = new HBox(10, viewBtn, printBtn);
                    container.setAlignment(Pos.CENTER);
                    setGraphic(container);
                }
            }
        });
    }

    private void loadSales() {
        String currentShopId = SessionManager.getShopId();
        // Without a shop id in the session, the method shows an error and returns before starting
        // any fetch thread.
        if (currentShopId == null || currentShopId.isEmpty()) {
            NotificationUtil.showError("Erreur", "ID du magasin non disponible. Impossible de charger les ventes.");
            return;
        }

        // The service call runs off the FX thread so the window stays responsive, and every UI
        // change is posted back with Platform.runLater.
        new Thread(() -> {
            try {
                // Appel service pour récupérer toutes les ventes du magasin avec pagination
                List<Sale> fetchedSales = SaleService.getAllSalesForShop(currentPage, pageSize);
                Platform.runLater(() -> {
                    // setAll swaps the rows in place, and setItems binds the shared list to the
                    // table so later setAll calls from the filter appear in it.
                    sales.setAll(fetchedSales);
                    salesTable.setItems(sales);
                });
            } catch (IOException e) {
                Platform.runLater(() -> {
                    NotificationUtil.showError("Erreur de chargement", "Impossible de charger les ventes: " + e.getMessage());
                    e.printStackTrace();
                });
            }
        }).start();
    }

    @FXML
    private void applyPeriodFilter() {
        // This notice appears even when no criteria are set and the method falls back to
        // loadSales.
        NotificationUtil.showInfo("Filtre", "Recherche des factures en cours...");
        LocalDate from = startDate.getValue();
        LocalDate to = endDate.getValue();
        // A null text is treated as empty, and surrounding spaces are trimmed before the substring
        // match.
        String number = searchInvoiceField.getText() == null ? "" : searchInvoiceField.getText().trim();
        // With no dates and no number, the usual paged list is reloaded instead of the 1000-sale
        // search.
        if (from == null && to == null && number.isEmpty()) {
            loadSales();
            return;
        }
        // Both ends of the period are included; an empty field sets no bound. Like the stock
        // totals, only the first 1000 sales (page 0) are searched.
        new Thread(() -> {
            try {
                // && binds tighter than ||, so with no bounds every sale passes the date filter.
                // With any bound set, sales without a date are dropped and both ends are
                // inclusive: a sale on the "from" day passes because isBefore is false. The
                // invoice match is a case-sensitive substring test, so "F-00" matches "F-0012".
                List<Sale> found = SaleService.getAllSalesForShop(0, 1000).stream()
                        .filter(sale -> from == null && to == null || sale.getDate() != null
                                && (from == null || !sale.getDate().toLocalDate().isBefore(from))
                                && (to == null || !sale.getDate().toLocalDate().isAfter(to)))
                        .filter(sale -> number.isEmpty()
                                || sale.getInvoiceNumber() != null && sale.getInvoiceNumber().contains(number))
                        .collect(Collectors.toList());
                // Only the shared list's contents change, and the table shows the result if
                // loadSales has already attached that list.
                Platform.runLater(() -> sales.setAll(found));
            } catch (IOException e) {
                Platform.runLater(() -> NotificationUtil.showError("Erreur de chargement",
                        "Impossible de filtrer les ventes: " + e.getMessage()));
            }
        }).start();
    }

    @FXML
    private void showNewSaleDialog() {
        // The arguments give the dialog's FXML path, window title, width 1100, height 700 and
        // stylesheet.
        DialogUtil.openModal(
                "/fxml/newSale.fxml",
                "Caisse & Vente Rapide",
                1100,
                700,
                "/css/style.css"
        );
        // The first page of sales is reloaded once openModal returns.
        loadSales(); // Rafraîchir la liste des ventes après la création d'une nouvelle vente
    }

    private void viewSale(Sale sale, Stage ownerStage) {
        // Récupérer les détails actuels de la boutique
        String shopName = SessionManager.getShopName();
        String shopAddress = SessionManager.getShopAddress();
        String shopEmail = SessionManager.getShopEmail();
        // The phone and tax number are fixed to "N/A" and no logo is used, whatever the settings
        // screen stores.
        String shopPhone = "N/A";
        String shopTaxNumber = "N/A";
        String shopLogoUrl = null;

        // Null session values are replaced with French placeholder text, so the invoice header
        // always has a name, address and email.
        ShopDetailsDto shopDetails = new ShopDetailsDto(
                shopName != null ? shopName : "Nom du Magasin Inconnu",
                shopAddress != null ? shopAddress : "Adresse Inconnue",
                shopPhone,
                shopEmail != null ? shopEmail : "Email Inconnu",
                shopTaxNumber,
                shopLogoUrl
        );

        // Each sale line keeps only its product name, quantity and unit price for the invoice
        // table.
        List<InvoiceGenerator.InvoiceItem> invoiceItems = sale.getItems().stream()
                .map(item -> new InvoiceGenerator.InvoiceItem(item.getProductName(), item.getQuantity(), item.getUnitPrice()))
                .collect(Collectors.toList());

        // The arguments are positional, so their order must follow the SaleDetailsForInvoice
        // constructor.
        InvoiceGenerator.SaleDetailsForInvoice saleDetailsForInvoice = new InvoiceGenerator.SaleDetailsForInvoice(
                sale.getInvoiceNumber(),
                sale.getCustomer(),
                sale.getCustomerPhone(),
                sale.getDate(),
                sale.getSubTotal(),
                sale.getServiceFee(),
                sale.getCommission(),
                sale.getAmount(),
                sale.getPaymentMethod(),
                invoiceItems
        );

        try {
            java.io.File tempFile = InvoiceGenerator.generateInvoiceToTempFile(saleDetailsForInvoice, shopDetails);
            // Short-circuit evaluation means open is called only on an existing file. Success
            // shows a notice and returns. A file that could not be opened has its path reported,
            // and no file at all gives an error.
            if (tempFile != null && ExternalFileOpener.open(tempFile)) {
                NotificationUtil.showInfo("Facture ouverte", "La facture " + sale.getInvoiceNumber() + " a été ouverte.");
                return;
            }

            if (tempFile != null) {
                NotificationUtil.showInfo("Facture enregistrée", "PDF disponible ici : " + tempFile.getAbsolutePath());
            } else {
                NotificationUtil.showError("Erreur", "Impossible d'ouvrir la facture.");
            }
        } catch (IOException e) {
            NotificationUtil.showError("Erreur PDF", "Erreur lors de l'ouverture de la facture: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * The invoice data is built exactly as in viewSale. Only the final call differs.
     */
    private void printInvoice(Sale sale, Stage ownerStage) {
        // Récupérer les détails actuels de la boutique
        String shopName = SessionManager.getShopName();
        String shopAddress = SessionManager.getShopAddress();
        String shopEmail = SessionManager.getShopEmail();
        String shopPhone = "N/A";
        String shopTaxNumber = "N/A";
        String shopLogoUrl = null;

        ShopDetailsDto shopDetails = new ShopDetailsDto(
                shopName != null ? shopName : "Nom du Magasin Inconnu",
                shopAddress != null ? shopAddress : "Adresse Inconnue",
                shopPhone,
                shopEmail != null ? shopEmail : "Email Inconnu",
                shopTaxNumber,
                shopLogoUrl
        );

        List<InvoiceGenerator.InvoiceItem> invoiceItems = sale.getItems().stream()
                .map(item -> new InvoiceGenerator.InvoiceItem(item.getProductName(), item.getQuantity(), item.getUnitPrice()))
                .collect(Collectors.toList());

        InvoiceGenerator.SaleDetailsForInvoice saleDetailsForInvoice = new InvoiceGenerator.SaleDetailsForInvoice(
                sale.getInvoiceNumber(),
                sale.getCustomer(),
                sale.getCustomerPhone(),
                sale.getDate(),
                sale.getSubTotal(),
                sale.getServiceFee(),
                sale.getCommission(),
                sale.getAmount(),
                sale.getPaymentMethod(),
                invoiceItems
        );

        // The table's window is passed as ownerStage, so InvoiceGenerator receives the window it
        // can attach to.
        InvoiceGenerator.generateInvoice(saleDetailsForInvoice, shopDetails, ownerStage);
    }
}
