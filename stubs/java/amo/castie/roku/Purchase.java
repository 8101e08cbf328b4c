// Stand-in for the Play Billing v3 helper's Purchase: an owned item (sku, state 0 = purchased, developer payload).
package amo.castie.roku;

public class Purchase {
    private final String sku;
    private final int purchaseState;
    private final String developerPayload;

    public Purchase(String sku, int purchaseState, String developerPayload) {
        this.sku = sku;
        this.purchaseState = purchaseState;
        this.developerPayload = developerPayload;
    }

    public String getSku() { return sku; }
    public int getPurchaseState() { return purchaseState; }
    public String getDeveloperPayload() { return developerPayload; }

    @Override
    public String toString() { return "Purchase:" + sku + " state " + purchaseState; }
}
