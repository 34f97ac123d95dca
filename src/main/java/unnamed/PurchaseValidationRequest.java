/*
 * Holds the fields of one purchase validation in final fields that the constructor sets once and
 * the getters return unchanged.
 */
package unnamed;

import java.util.List;

/**
 * Body of a purchase validation: the Play purchases (tokens, skus, order ids) of the app's package
 * and the channel and bundle they are meant for.
 */
public class PurchaseValidationRequest {
    private final String packageName;
    private final int channelId;
    private final String bundleUniqueName;
    private final String bundleName;
    private final String productId;
    private final List<String> purchaseTokens;
    private final List<String> skus;
    private final List<String> orderIds;

    /**
     * Nothing is checked here, so null strings or lists pass straight through to the getters. The
     * three lists are stored as passed, not copied, so later changes to them show in the request.
     */
    public PurchaseValidationRequest(String packageName, int channelId, String bundleUniqueName, String bundleName,
                                     String productId, List<String> purchaseTokens, List<String> skus,
                                     List<String> orderIds) {
        this.packageName = packageName;
        this.channelId = channelId;
        this.bundleUniqueName = bundleUniqueName;
        this.bundleName = bundleName;
        this.productId = productId;
        this.purchaseTokens = purchaseTokens;
        this.skus = skus;
        this.orderIds = orderIds;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getChannelId() {
        return channelId;
    }

    public String getBundleUniqueName() {
        return bundleUniqueName;
    }

    public String getBundleName() {
        return bundleName;
    }

    public String getProductId() {
        return productId;
    }

    public List<String> getPurchaseTokens() {
        return purchaseTokens;
    }

    public List<String> getSkus() {
        return skus;
    }

    public List<String> getOrderIds() {
        return orderIds;
    }
}
