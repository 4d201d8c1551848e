/*
 * Collects the data of one sale invoice in a mutable object: number, customer, sale time, payment
 * method, four money amounts, line items and a shop UUID, plus optional loan terms and an
 * online-order flag. The shorter constructor covers a regular sale. The longer one delegates to it
 * and then adds the loan fields. Nothing is validated or computed here, so callers must supply
 * consistent totals themselves.
 */
package sn.quincaillerie.quincaillerie_desktop.model;

import java.time.LocalDateTime;
import java.util.List;
import java.util.UUID;

public class InvoiceRequest {

    private String invoiceNumber;
    private String customerName;
    private String customerPhone;
    private LocalDateTime saleDateTime;
    private String paymentMethod;
    /**
     * All four amounts are stored exactly as passed. grandTotalAmount is not derived from
     * subTotalAmount, serviceFeeAmount and commissionAmount, and nothing keeps them in agreement.
     */
    private double subTotalAmount;
    private double serviceFeeAmount;
    private double commissionAmount;
    private double grandTotalAmount;
    /**
     * The list passed in is stored by reference, not copied, so later changes the caller makes to
     * it show through getItems.
     */
    private List<InvoiceItemRequest> items;

    private UUID shopId;

    /**
     * A boxed Boolean with three states. Neither constructor sets it, so it stays null until
     * setIsOnlineOrder is called, and unboxing that null into a boolean throws
     * NullPointerException.
     */
    private Boolean isOnlineOrder;

    /**
     * When the shorter constructor is used, loan is false, loanDueDate is null and
     * initialPaymentAmount is 0.0.
     */
    private boolean loan;
    private LocalDateTime loanDueDate;
    private double initialPaymentAmount;

    // Constructeur vide
    public InvoiceRequest() {
    }

    // Constructeur principal
    public InvoiceRequest(String invoiceNumber, String customerName, String customerPhone, LocalDateTime saleDateTime,
            String paymentMethod, double subTotalAmount, double serviceFeeAmount, double commissionAmount,
            double grandTotalAmount, List<InvoiceItemRequest> items, UUID shopId) {
        this.invoiceNumber = invoiceNumber;
        this.customerName = customerName;
        this.customerPhone = customerPhone;
        this.saleDateTime = saleDateTime;
        this.paymentMethod = paymentMethod;
        this.subTotalAmount = subTotalAmount;
        this.serviceFeeAmount = serviceFeeAmount;
        this.commissionAmount = commissionAmount;
        this.grandTotalAmount = grandTotalAmount;
        this.items = items;
        this.shopId = shopId;
    }

    public InvoiceRequest(String invoiceNumber, String customerName, String customerPhone, LocalDateTime saleDateTime,
            String paymentMethod, double subTotalAmount, double serviceFeeAmount, double commissionAmount,
            double grandTotalAmount, List<InvoiceItemRequest> items, UUID shopId, boolean loan,
            LocalDateTime loanDueDate, double initialPaymentAmount) {
        // Delegating first assigns the shared fields in one place; the three loan fields are set
        // afterwards, replacing their defaults.
        this(invoiceNumber, customerName, customerPhone, saleDateTime, paymentMethod, subTotalAmount, serviceFeeAmount,
                commissionAmount, grandTotalAmount, items, shopId);
        // loanDueDate may be null, and initialPaymentAmount is not checked against
        // grandTotalAmount here.
        this.loan = loan;
        this.loanDueDate = loanDueDate;
        this.initialPaymentAmount = initialPaymentAmount;
    }

    // Getters
    public String getInvoiceNumber() {
        return invoiceNumber;
    }

    public String getCustomerName() {
        return customerName;
    }

    public String getCustomerPhone() {
        return customerPhone;
    }

    public LocalDateTime getSaleDateTime() {
        return saleDateTime;
    }

    public String getPaymentMethod() {
        return paymentMethod;
    }

    public double getSubTotalAmount() {
        return subTotalAmount;
    }

    public double getServiceFeeAmount() {
        return serviceFeeAmount;
    }

    public double getCommissionAmount() {
        return commissionAmount;
    }

    public double getGrandTotalAmount() {
        return grandTotalAmount;
    }

    public List<InvoiceItemRequest> getItems() {
        return items;
    }

    public UUID getShopId() {
        return shopId;
    }

    public Boolean getIsOnlineOrder() {
        return isOnlineOrder;
    }

    /**
     * Named isLoan, following the bean convention for a primitive boolean, unlike getIsOnlineOrder
     * for the boxed flag.
     */
    public boolean isLoan() {
        return loan;
    }

    public LocalDateTime getLoanDueDate() {
        return loanDueDate;
    }

    public double getInitialPaymentAmount() {
        return initialPaymentAmount;
    }

    // Setters
    public void setInvoiceNumber(String invoiceNumber) {
        this.invoiceNumber = invoiceNumber;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public void setCustomerPhone(String customerPhone) {
        this.customerPhone = customerPhone;
    }

    public void setSaleDateTime(LocalDateTime saleDateTime) {
        this.saleDateTime = saleDateTime;
    }

    public void setPaymentMethod(String paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public void setSubTotalAmount(double subTotalAmount) {
        this.subTotalAmount = subTotalAmount;
    }

    public void setServiceFeeAmount(double serviceFeeAmount) {
        this.serviceFeeAmount = serviceFeeAmount;
    }

    public void setCommissionAmount(double commissionAmount) {
        this.commissionAmount = commissionAmount;
    }

    public void setGrandTotalAmount(double grandTotalAmount) {
        this.grandTotalAmount = grandTotalAmount;
    }

    /**
     * Same rule as the constructor: the list is kept by reference, not copied.
     */
    public void setItems(List<InvoiceItemRequest> items) {
        this.items = items;
    }

    public void setShopId(UUID shopId) {
        this.shopId = shopId;
    }

    public void setIsOnlineOrder(Boolean isOnlineOrder) {
        this.isOnlineOrder = isOnlineOrder;
    }

    public void setLoan(boolean loan) {
        this.loan = loan;
    }

    public void setLoanDueDate(LocalDateTime loanDueDate) {
        this.loanDueDate = loanDueDate;
    }

    public void setInitialPaymentAmount(double initialPaymentAmount) {
        this.initialPaymentAmount = initialPaymentAmount;
    }

}
