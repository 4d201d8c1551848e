/*
 * Holds six dashboard figures for the current day in mutable fields: three counts (sales, pending
 * orders, out-of-stock products) and three money amounts (revenue, platform commission, service
 * fees). The values are only stored and returned; nothing here computes, rounds or checks them.
 */
package sn.quincaillerie.quincaillerie_desktop.model;

public class DashboardKpiDto {

    /**
     * Counts are int and amounts are double; the no-argument constructor leaves every one of them
     * at zero until a setter is called.
     */
    private int todaySalesCount;
    private double todayRevenue;
    private int pendingOrdersCount;
    private int outOfStockProductsCount;
    private double todayPlatformCommission;
    private double todayServiceFees;

    // Constructeur par défaut
    public DashboardKpiDto() {
    }

    // Constructeur avec tous les paramètres
    public DashboardKpiDto(int todaySalesCount, double todayRevenue, int pendingOrdersCount, int outOfStockProductsCount, double todayPlatformCommission, double todayServiceFees) {
        // Arguments are positional. pendingOrdersCount and outOfStockProductsCount are adjacent
        // ints, and the commission and service-fee doubles are adjacent too, so swapping either
        // pair still compiles and silently stores each value in the other field.
        this.todaySalesCount = todaySalesCount;
        this.todayRevenue = todayRevenue;
        this.pendingOrdersCount = pendingOrdersCount;
        this.outOfStockProductsCount = outOfStockProductsCount;
        this.todayPlatformCommission=todayPlatformCommission;
        this.todayServiceFees=todayServiceFees;
    }

    // --- Getters ---

    public int getTodaySalesCount() {
        return todaySalesCount;
    }

    public double getTodayRevenue() {
        return todayRevenue;
    }

    public int getPendingOrdersCount() {
        return pendingOrdersCount;
    }

    public int getOutOfStockProductsCount() {
        return outOfStockProductsCount;
    }

    public double getTodayPlatformCommission() {
        return todayPlatformCommission;
    }

    public double getTodayServiceFees() {
        return todayServiceFees;
    }

    // --- Setters ---

    public void setTodaySalesCount(int todaySalesCount) {
        this.todaySalesCount = todaySalesCount;
    }

    public void setTodayRevenue(double todayRevenue) {
        this.todayRevenue = todayRevenue;
    }

    public void setPendingOrdersCount(int pendingOrdersCount) {
        this.pendingOrdersCount = pendingOrdersCount;
    }

    public void setOutOfStockProductsCount(int outOfStockProductsCount) {
        this.outOfStockProductsCount = outOfStockProductsCount;
    }

    public void setTodayPlatformCommission(double todayPlatformCommission) {
        this.todayPlatformCommission = todayPlatformCommission;
    }

    public void setTodayServiceFees(double todayServiceFees) {
        this.todayServiceFees = todayServiceFees;
    }
}
