/*
 * Lists a shop's products in a paged table, filtered by category and search text, with image
 * thumbnails and prices formatted in FCFA. The filter, page-size, search and page controls each
 * update the shared paging fields and then call loadProducts. loadProducts queries ProductService
 * on a new thread and posts the result back to the FX thread. A counter tags each load so that
 * only the most recent reply fills the table. The add dialog reloads the list once openModal
 * returns.
 */
package sn.quincaillerie.quincaillerie_desktop.controller;

import java.io.IOException;
import java.util.List;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import sn.quincaillerie.quincaillerie_desktop.config.AppConfig;
import sn.quincaillerie.quincaillerie_desktop.model.Product;
import sn.quincaillerie.quincaillerie_desktop.service.ProductService;
import sn.quincaillerie.quincaillerie_desktop.utils.DialogUtil;
import sn.quincaillerie.quincaillerie_desktop.utils.NotificationUtil;
import sn.quincaillerie.quincaillerie_desktop.utils.SessionManager;

public class ProductsController {

    @FXML
    private TableView<Product> productsTable;
    @FXML
    private TableColumn<Product, String> idCol;
    @FXML
    private TableColumn<Product, String> imageCol;
    @FXML
    private TableColumn<Product, String> nameCol;
    @FXML
    private TableColumn<Product, String> categoryCol;
    @FXML
    private TableColumn<Product, String> statusCol;
    @FXML
    private TableColumn<Product, Double> priceCol;
    @FXML
    private TableColumn<Product, Integer> stockCol;
    @FXML
    private TableColumn<Product, Void> actionsCol;
    @FXML
    private Label pageInfo;
    @FXML
    private TextField searchField;
    @FXML
    private ComboBox<String> categoryFilter;
    @FXML
    private ComboBox<Integer> pageSizeCombo;

    /**
     * One list is kept and its contents are replaced on each load, so the table always holds the
     * same item list.
     */
    private ObservableList<Product> products = FXCollections.observableArrayList();
    private int currentPage = 0;
    /**
     * This label also serves as the no-filter value; loadProducts maps it to a null category.
     */
    private String currentCategoryFilter = "Toutes les catégories";
    private String currentSearchQuery = "";
    private int currentItemsPerPage = 10;
    /** Counts the loads started, so that only the latest one fills the table. */
    private int loadCount = 0;

    @FXML
    public void initialize() {
        setupTableColumns();
        categoryFilter.getItems().addAll("Toutes les catégories", "Électronique", "Outils", "Matériaux");
        categoryFilter.setValue(currentCategoryFilter);
        // Any category change goes back to the first page, because the old page index may not
        // exist in the new result set.
        categoryFilter.valueProperty().addListener((obs, oldVal, newVal) -> {
            currentPage = 0;
            currentCategoryFilter = newVal;
            loadProducts();
        });

        // Initialiser pageSizeCombo (éléments 10/20/50, valeur par défaut currentItemsPerPage)
        pageSizeCombo.getItems().addAll(10, 20, 50);
        pageSizeCombo.setValue(currentItemsPerPage);
        // A new page size also resets to page 0, because the same index would point to different
        // items at the new size.
        pageSizeCombo.valueProperty().addListener((obs, oldVal, newVal) -> {
            currentPage = 0;
            currentItemsPerPage = newVal;
            loadProducts();
        });

        // The first load uses the defaults above: page 0, ten items, all categories and an empty
        // search.
        loadProducts();
    }

    private void setupTableColumns() {
        // PropertyValueFactory reads each value through the Product getter of that name; for
        // example, "categoryName" is read through getCategoryName.
        idCol.setCellValueFactory(new PropertyValueFactory<>("id"));
        imageCol.setCellValueFactory(new PropertyValueFactory<>("imageUrl"));
        nameCol.setCellValueFactory(new PropertyValueFactory<>("name"));
        categoryCol.setCellValueFactory(new PropertyValueFactory<>("categoryName"));
        priceCol.setCellValueFactory(new PropertyValueFactory<>("price"));
        stockCol.setCellValueFactory(new PropertyValueFactory<>("quantity"));
        statusCol.setCellValueFactory(new PropertyValueFactory<>("status"));

        // Configure image cell factory: only display when an image URL/base64 is provided.
        // Applies to all products: if image is present -> display an ImageView; otherwise
        // show a compact placeholder ("📦") to keep alignment tidy.
        imageCol.setPrefWidth(90); // keep layout stable for rows
        // Each cell keeps its own placeholder label and reuses it, while a new ImageView is
        // created for each non-blank image value.
        imageCol.setCellFactory(col -> new TableCell<Product, String>() {
            private final Label placeholder = new Label("📦");

            {
                placeholder.setStyle("-fx-font-size: 24px; -fx-alignment: center; -fx-min-width: 52; -fx-min-height: 52;");
                placeholder.setMaxWidth(Double.MAX_VALUE);
            }

            @Override
            protected void updateItem(String imageUrl, boolean empty) {
                super.updateItem(imageUrl, empty);
                if (empty || imageUrl == null || imageUrl.isBlank()) {
                    // Always show small placeholder for products without image
                    setGraphic(placeholder);
                    setText(null);
                } else {
                    String normalizedUrl = normalizeImageUrl(imageUrl);
                    // Requests the image scaled to fit 52 by 52 with its ratio kept, smooth
                    // filtering and background loading, after relative paths are mapped onto the
                    // server URL.
                    Image image = new Image(normalizedUrl, 52, 52, true, true, true);
                    // If the image is already in an error state, the placeholder is shown instead
                    // of an empty view.
                    if (image.isError()) {
                        // If loading failed, show placeholder instead
                        setGraphic(placeholder);
                        setText(null);
                        return;
                    }
                    ImageView imageView = new ImageView(image);
                    imageView.setFitWidth(52);
                    imageView.setFitHeight(52);
                    imageView.setPreserveRatio(true);
                    imageView.setSmooth(true);
                    setGraphic(imageView);
                    setText(null);
                }
            }
        });

        priceCol.setCellFactory(col -> new TableCell<Product, Double>() {
            @Override
            protected void updateItem(Double item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                } else {
                    // Prices are rounded to whole units, so 1499.6 shows as "1,500 FCFA" with the
                    // default locale's grouping.
                    setText(String.format("%,.0f FCFA", item)); // Format FCFA without decimals
                }
            }
        });
    }

    private void loadProducts() {
        // Without a shop id no query is made, and the error is posted through runLater so it
        // appears on the FX thread.
        String shopId = SessionManager.getShopId();
        if (shopId == null || shopId.isEmpty()) {
            Platform.runLater(() -> NotificationUtil.showError("Erreur", "ID du magasin non disponible. Impossible de charger les produits."));
            return;
        }
        // The search runs off the FX thread; table and label updates go back through
        // Platform.runLater. Fields like currentPage are read when the thread runs, not when it
        // was created; a reply that comes back after a later load has started is dropped, so
        // quick page or filter changes cannot show an older page.
        int load = ++loadCount;
        new Thread(() -> {
            try {
                // This call runs on the worker thread and may block. Only IOException is caught,
                // and it is reported back on the FX thread.
                List<Product> productList = ProductService.searchProducts(
                        shopId,
                        currentSearchQuery,
                        currentCategoryFilter.equals("Toutes les catégories") ? null : currentCategoryFilter,
                        currentPage,
                        currentItemsPerPage
                );
                Platform.runLater(() -> {
                    // A newer load has started since this one, so this result is dropped and the
                    // table waits for the latest reply.
                    if (load != loadCount) {
                        return;
                    }
                    products.setAll(productList);
                    // The label shows the one-based page and the number of items on this page; for
                    // example, page index 2 with 7 items gives "Page 3 (Total: 7 produits)".
                    productsTable.setItems(products);
                    // Affiche 'Page x' sans le total utilisateur, on utilise le nombre d'items reçu
                    pageInfo.setText(String.format("Page %d (Total: %d produits)", currentPage + 1, productList.size()));
                });
            } catch (IOException e) {
                Platform.runLater(() -> {
                    NotificationUtil.showError("Erreur de chargement", "Impossible de charger les produits: " + e.getMessage());
                    System.err.println("Erreur lors du chargement des produits: " + e.getMessage());
                });
            }
        }).start();
    }

    @FXML
    public void showAddProductDialog() {
        DialogUtil.openModal("/fxml/add-product-dialog.fxml", "Ajouter un produit", 560, 640, "/css/style.css");
        // Reloads the current page after openModal returns, so the table can show a product that
        // was just added.
        loadProducts();
    }

    /**
     * Absolute http, https and data URLs pass through unchanged. Other values are joined to
     * AppConfig.SERVER_URL, with a slash added only when the path lacks one, so "img/a.png" and
     * "/img/a.png" both become SERVER_URL + "/img/a.png". Blank input gives an empty string.
     */
    private String normalizeImageUrl(String imageUrl) {
        if (imageUrl == null || imageUrl.isBlank()) {
            return "";
        }

        if (imageUrl.startsWith("http://") || imageUrl.startsWith("https://") || imageUrl.startsWith("data:")) {
            return imageUrl;
        }

        if (imageUrl.startsWith("/")) {
            return AppConfig.SERVER_URL + imageUrl;
        }

        return AppConfig.SERVER_URL + "/" + imageUrl;
    }

        @FXML
        private void searchProducts() {
        // A new search starts from the first page. The trimmed text is kept for later page moves
        // and filter changes.
        currentPage = 0;
        currentSearchQuery = searchField.getText().trim();
        loadProducts();
        }
    @FXML
    private void previousPage() {
        // Stops at page 0, so no negative index reaches the service.
        if (currentPage > 0) {
            currentPage--;
            loadProducts();
        }
    }

    @FXML
    private void nextPage() {
        // No upper bound is checked here; for a page past the last product, the table shows
        // whatever the service returns for that index.
        currentPage++;
        loadProducts();
    }
}
