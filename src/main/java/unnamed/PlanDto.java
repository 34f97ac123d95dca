package unnamed;

/**
 * A payment plan of a bundle: the store product (sku) and its billing period (ISO 8601, e.g. P1M).
 */
public class PlanDto {

    private Integer id;
    private String sku;
    private String title;
    private String period;
    private String status;
    private String price;
    private String freeTrialPeriod;

    public Integer getId() { return id; }
    public String getSku() { return sku; }
    public String getTitle() { return title; }
    public String getPeriod() { return period; }
    public String getStatus() { return status; }
    public String getPrice() { return price; }
    public String getFreeTrialPeriod() { return freeTrialPeriod; }
}
