package sn.quincaillerie.quincaillerie_desktop.service;

import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import okhttp3.HttpUrl;
import okhttp3.Request;

import sn.quincaillerie.quincaillerie_desktop.model.DashboardKpiDto;
import sn.quincaillerie.quincaillerie_desktop.model.InvoiceRequest;
import sn.quincaillerie.quincaillerie_desktop.model.InvoiceResponse;
import sn.quincaillerie.quincaillerie_desktop.model.Sale;

/**
 * Static client for the admin invoice, dashboard and stock value endpoints.
 */
public class SaleService {

    /** The dashboard figures of one day. */
    public static DashboardKpiDto getDashboardKpis(LocalDate date) throws IOException {
        // LocalDate.toString gives the ISO form yyyy-MM-dd. A null date throws
        // NullPointerException before any request is built.
        HttpUrl url = ApiClient.url("admin/dashboard/kpis").addQueryParameter("date", date.toString()).build();
        String body = ApiClient.callText(ApiClient.admin(url).get().build(), "Échec du chargement des indicateurs");
        return ApiClient.GSON.fromJson(body, DashboardKpiDto.class);
    }

    /** One page of the shop's invoices, newest first, each with its lines. */
    public static List<Sale> getAllSalesForShop(int page, int size) throws IOException {
        HttpUrl url = ApiClient.url("admin/invoices")
                .addQueryParameter("page", String.valueOf(page))
                .addQueryParameter("size", String.valueOf(size))
                .build();
        // Page and size pass through unchanged. Each InvoiceResponse of the page content is
        // wrapped in a Sale, so the returned list keeps the server's order.
        return ApiClient.pageContent(ApiClient.admin(url).get().build(), "Échec de la récupération des ventes",
                InvoiceResponse[].class).stream().map(Sale::new).collect(Collectors.toList());
    }

    /** Saves the invoice; the server fills the fees and totals. @return its id. */
    public static UUID saveInvoice(InvoiceRequest invoice) throws IOException {
        Request request = ApiClient.admin(ApiClient.url("admin/invoices").build())
                .post(ApiClient.json(invoice))
                .build();
        String body = ApiClient.callText(request, "Échec de l'enregistrement de la facture");
        // Only the id is kept. The fees and totals the server filled in come back in the body but
        // are dropped here.
        return ApiClient.GSON.fromJson(body, InvoiceResponse.class).getId();
    }

    /** The invoice as a PDF document rendered by the server. */
    public static byte[] downloadInvoicePdf(UUID invoiceId) throws IOException {
        HttpUrl url = ApiClient.url("admin/invoices").addPathSegment(invoiceId.toString()).addPathSegment("pdf").build();
        // Read as raw bytes rather than text, because a PDF is binary.
        return ApiClient.call(ApiClient.admin(url).get().build(), "Échec du téléchargement de la facture");
    }

    /** Σ price × quantity over the shop's products. */
    public static BigDecimal getTotalStockValue() throws IOException {
        String body = ApiClient.callText(ApiClient.admin(ApiClient.url("admin/stock/value").build()).get().build(),
                "Échec du calcul de la valeur du stock");
        // trim drops a trailing newline or spaces. A body such as "1250000.50\n" gives exactly
        // 1250000.50, while anything that is not a plain decimal throws NumberFormatException.
        return new BigDecimal(body.trim());
    }
}
