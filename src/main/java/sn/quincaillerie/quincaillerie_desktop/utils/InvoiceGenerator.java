/*
 * Turns one sale and the shop profile into a flat list of text lines, then renders those lines
 * either onto a single A4 PDF page with PDFBox or as a column of JavaFX labels sent to a printer.
 * Both outputs use the same list from invoiceLines, so they carry the same text. A leading '#'
 * marks a heading, which each renderer strips and sets in bold, larger type. Amounts are formatted
 * in the default locale with no decimals and an FCFA suffix, and the PDF path swaps that locale's
 * special spaces for plain ones.
 */
package sn.quincaillerie.quincaillerie_desktop.utils;

import java.io.File;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import javafx.print.PrinterJob;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

import sn.quincaillerie.quincaillerie_desktop.model.ShopDetailsDto;

/**
 * Builds the text of an invoice once, then writes it to a PDF file (PDFBox) or sends it to a
 * printer (JavaFX printing).
 */
public final class InvoiceGenerator {

    /**
     * Formats as day/month/year with a 24-hour time. DateTimeFormatter is immutable, so this one
     * static instance serves every call.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");

    private InvoiceGenerator() {
    }

    /** One invoice line: product, quantity and unit price; the line total is their product. */
    public static class InvoiceItem {
        private final String productName;
        private final int quantity;
        /**
         * The line total printed is quantity × unitPrice, computed in double at render time rather
         * than stored.
         */
        private final double unitPrice;

        public InvoiceItem(String productName, int quantity, double unitPrice) {
            this.productName = productName;
            this.quantity = quantity;
            this.unitPrice = unitPrice;
        }

        public String getProductName() { return productName; }
        public int getQuantity() { return quantity; }
        public double getUnitPrice() { return unitPrice; }
    }

    /** Everything printed on an invoice besides the shop. */
    public static class SaleDetailsForInvoice {
        /**
         * The enclosing class's private methods read these fields directly, so there are no
         * getters. The totals are printed as given and are never recomputed from the items.
         */
        private final String invoiceNumber;
        private final String customer;
        private final String customerPhone;
        private final LocalDateTime date;
        private final double subTotal;
        private final double serviceFee;
        private final double commission;
        private final double total;
        private final String paymentMethod;
        /**
         * May be null, in which case the invoice prints the "Articles" heading with no lines under
         * it.
         */
        private final List<InvoiceItem> items;

        public SaleDetailsForInvoice(String invoiceNumber, String customer, String customerPhone, LocalDateTime date,
                double subTotal, double serviceFee, double commission, double total, String paymentMethod,
                List<InvoiceItem> items) {
            this.invoiceNumber = invoiceNumber;
            this.customer = customer;
            this.customerPhone = customerPhone;
            this.date = date;
            this.subTotal = subTotal;
            this.serviceFee = serviceFee;
            this.commission = commission;
            this.total = total;
            this.paymentMethod = paymentMethod;
            this.items = items;
        }
    }

    /**
     * Writes the invoice to a new temporary PDF file ("facture-…pdf") and returns it.
     */
    public static File generateInvoiceToTempFile(SaleDetailsForInvoice sale, ShopDetailsDto shop) throws IOException {
        // The temporary file is created before rendering, which gives it a unique name. PDFBox
        // then writes over it on save.
        File file = File.createTempFile("facture-", ".pdf");
        // The standard Type 1 fonts need no embedding, but they only encode a limited character
        // set, which is why text passes through pdfText first.
        PDType1Font regular = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
        PDType1Font bold = new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD);
        try (PDDocument document = new PDDocument()) {
            PDPage page = new PDPage(PDRectangle.A4);
            document.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                // The baseline starts 50 pt below the top of the A4 media box (about 842 pt high).
                // Every line is drawn on this single page.
                float y = page.getMediaBox().getHeight() - 50;
                for (String line : invoiceLines(sale, shop)) {
                    // Lines starting with '#' are headings, set in bold.
                    boolean heading = line.startsWith("#");
                    content.beginText();
                    content.setFont(heading ? bold : regular, heading ? 13 : 10);
                    content.newLineAtOffset(50, y);
                    // PDFBox throws if a character has no glyph in the font's encoding, so the
                    // special spaces are removed before the text is shown.
                    content.showText(pdfText(heading ? line.substring(1) : line));
                    content.endText();
                    y -= heading ? 20 : 15;
                }
            }
            document.save(file);
        }
        return file;
    }

    /**
     * Prints the invoice on a printer chosen in the print dialog owned by {@code owner}. Reports
     * when the machine has no printer or printing fails; a cancelled dialog prints nothing.
     */
    public static void generateInvoice(SaleDetailsForInvoice sale, ShopDetailsDto shop, Stage owner) {
        // createPrinterJob returns null when the machine has no printer, and the method ends at
        // that point.
        PrinterJob job = PrinterJob.createPrinterJob();
        if (job == null) {
            NotificationUtil.showError("Impression", "Aucune imprimante n'est disponible sur ce poste.");
            return;
        }
        // showPrintDialog returns false when the user cancels. The job is cancelled so that
        // nothing is queued.
        if (!job.showPrintDialog(owner)) {
            job.cancelJob();
            return;
        }
        // The VBox belongs to no scene; printPage lays it out for the page. The 4 px spacing
        // separates the labels.
        VBox invoice = new VBox(4);
        for (String line : invoiceLines(sale, shop)) {
            Label label = new Label(line.startsWith("#") ? line.substring(1) : line);
            if (line.startsWith("#")) {
                label.setStyle("-fx-font-weight: bold; -fx-font-size: 14px;");
            }
            invoice.getChildren().add(label);
        }
        // endJob is only called after printPage reports success, and the success notice names the
        // invoice number.
        if (job.printPage(invoice)) {
            job.endJob();
            NotificationUtil.showSuccess("Impression", "La facture " + sale.invoiceNumber + " a été envoyée à l'imprimante.");
        } else {
            NotificationUtil.showError("Impression", "L'impression de la facture a échoué.");
        }
    }

    /**
     * Fixed order: shop header, invoice heading with date and customer, item lines, then totals
     * and payment method. Null shop fields or a null payment method are concatenated as "null". A
     * null date prints "-", and a null or blank customer phone is left out.
     */
    private static List<String> invoiceLines(SaleDetailsForInvoice sale, ShopDetailsDto shop) {
        List<String> lines = new ArrayList<>();
        lines.add("#" + shop.getName());
        lines.add(shop.getAddress());
        lines.add("Tél : " + shop.getPhone() + "   Email : " + shop.getEmail() + "   NINEA : " + shop.getTaxNumber());
        lines.add("");
        lines.add("#FACTURE " + sale.invoiceNumber);
        lines.add("Date : " + (sale.date != null ? sale.date.format(DATE_FORMAT) : "-"));
        lines.add("Client : " + sale.customer + (sale.customerPhone != null && !sale.customerPhone.isBlank()
                ? " (" + sale.customerPhone + ")" : ""));
        lines.add("");
        lines.add("#Articles");
        if (sale.items != null) {
            for (InvoiceItem item : sale.items) {
                lines.add(item.getProductName() + "   " + item.getQuantity() + " x " + amount(item.getUnitPrice())
                        + " = " + amount(item.getQuantity() * item.getUnitPrice()));
            }
        }
        lines.add("");
        lines.add("Sous-total : " + amount(sale.subTotal));
        lines.add("Frais de service : " + amount(sale.serviceFee));
        lines.add("Commission : " + amount(sale.commission));
        lines.add("#Total : " + amount(sale.total));
        lines.add("Mode de paiement : " + sale.paymentMethod);
        return lines;
    }

    /**
     * "%,.0f" groups thousands by the default locale and rounds half-up. For example, 1264.5
     * becomes "1,265 FCFA" in English and "1 265 FCFA" in French with a narrow no-break space.
     */
    private static String amount(double value) {
        return String.format("%,.0f FCFA", value);
    }

    /** The standard PDF fonts have no narrow or no-break spaces, which French number grouping uses. */
    private static String pdfText(String text) {
        // Both the narrow no-break space and the no-break space become a plain space, so the
        // French grouping stays readable in the PDF.
        return text.replace('\u202F', ' ').replace('\u00A0', ' ');
    }
}
