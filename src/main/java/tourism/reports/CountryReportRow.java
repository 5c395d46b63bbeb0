/*
 * Accumulates money totals, an order count and a tourist count for one country. Each addOrderInfo
 * call adds one order. Averages are derived from those totals and return zero when there is
 * nothing to divide by.
 */
package tourism.reports;

import bl.calc.Processor;

import java.math.BigDecimal;

public class CountryReportRow {
    public final int countryId;
    public final String country;
    private BigDecimal price;
    private BigDecimal netCost;
    private BigDecimal discount;
    private BigDecimal profit;
    private int orderCount;
    private int touristCount;

    /**
     * touristCount is not assigned here; it starts at the Java default of 0.
     */
    public CountryReportRow(int countryId, String country) {
        this.countryId = countryId;
        this.country = country;
        this.price = BigDecimal.ZERO;
        this.netCost = BigDecimal.ZERO;
        this.discount = BigDecimal.ZERO;
        this.profit = BigDecimal.ZERO;
        this.orderCount = 0;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public BigDecimal getNetCost() {
        return netCost;
    }

    public BigDecimal getDiscount() {
        return discount;
    }

    public BigDecimal getProfit() {
        return profit;
    }

    public int getOrderCount() {
        return orderCount;
    }

    public int getTouristCount() {
        return touristCount;
    }

    /**
     * Each call counts as exactly one order, so adding the same order twice counts it twice.
     */
    public void addOrderInfo(int tourists, BigDecimal orderPrice, BigDecimal orderNetCost,
                             BigDecimal orderDiscount, BigDecimal orderProfit) {
        price = price.add(orderPrice);
        netCost = netCost.add(orderNetCost);
        discount = discount.add(orderDiscount);
        profit = profit.add(orderProfit);
        touristCount += tourists;
        orderCount++;
    }

    /**
     * Divides using Processor.MC and returns zero when there are no orders; for example, a total
     * price of 3000 over 3 orders gives 1000.
     */
    public BigDecimal getAverageOrderCost() {
        return (orderCount != 0) ? price.divide(new BigDecimal(orderCount), Processor.MC) : BigDecimal.ZERO;
    }

    public BigDecimal getAverageOrderProfit() {
        return (orderCount != 0) ? profit.divide(new BigDecimal(orderCount), Processor.MC) : BigDecimal.ZERO;
    }

    /**
     * Divides by tourists rather than orders, so orders with no tourists raise the profit without
     * raising the divisor.
     */
    public BigDecimal getAverageProfitOnTourist() {
        return (touristCount != 0) ? profit.divide(new BigDecimal(touristCount), Processor.MC) : BigDecimal.ZERO;
    }
}
