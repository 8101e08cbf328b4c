// Stand-in for the Play Billing v3 helper (IabHelper): no store here, so it answers unpaid (billing unavailable, no purchase); only a test's setTestStorePurchases puts purchases in it.
package amo.castie.roku;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashMap;
import java.util.Map;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
    private static final String[] RESPONSE_DESC = {"0:OK", "1:User canceled", "2:Service unavailable",
            "3:Billing unavailable", "4:Item unavailable", "5:Developer error", "6:Error",
            "7:Item already owned", "8:Item not owned"};

    /** The purchases a test put in the store; empty means there is no store. */
    private static final Map<String, Purchase> testStore = new LinkedHashMap<>();

    public interface OnIabSetupFinishedListener { void onIabSetupFinished(IabResult result); }
    public interface QueryInventoryFinishedListener { void onQueryInventoryFinished(IabResult result, Inventory inv); }
    public interface OnConsumeFinishedListener { void onConsumeFinished(Purchase purchase, IabResult result); }
    public interface OnIabPurchaseFinishedListener { void onIabPurchaseFinished(IabResult result, Purchase info); }

    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean setupDone, disposed;
    private String asyncOperation;

    /**
     * Both arguments are ignored here. The real helper keeps the context to bind the billing
     * service and the key to check purchase signatures.
     */
    public IabHelper(Context context, String base64PublicKey) {}

    /** For tests only: replaces the store's completed purchases (none given: the store is gone again). */
    public static void setTestStorePurchases(Purchase... purchases) {
        synchronized (testStore) {
            testStore.clear();
            for (Purchase p : purchases) testStore.put(p.getSku(), p);
        }
    }

    public static String getResponseDesc(int code) {
        return code >= 0 && code < RESPONSE_DESC.length ? RESPONSE_DESC[code] : code + ":Unknown";
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        synchronized (testStore) { setupDone = !testStore.isEmpty(); }
        final IabResult r = setupDone ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.")
                : new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "No billing service on this device.");
        deliver(null, () -> listener.onIabSetupFinished(r));
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        final IabResult r = result("Inventory refresh");
        final Inventory inv;
        synchronized (testStore) { inv = new Inventory(setupDone ? testStore : new LinkedHashMap<>()); }
        deliver("refresh inventory", () -> listener.onQueryInventoryFinished(r, inv));
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        IabResult r = result("Consume");
        if (r.isSuccess()) synchronized (testStore) {
            if (!testStore.remove(purchase.getSku(), purchase))
                r = new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Consume " + purchase.getSku());
        }
        final IabResult fr = r;
        deliver("consume", () -> listener.onConsumeFinished(purchase, fr));
    }

    /** No store activity is started: the flow ends at once, bought only if a test recorded the sku. Without billing set up it throws. */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, final OnIabPurchaseFinishedListener listener, String extraData) {
        if (!setupDone) throw new IllegalStateException("Billing is not set up: can't perform launchPurchaseFlow");
        final Purchase p;
        synchronized (testStore) { p = setupDone ? testStore.get(sku) : null; }
        final IabResult r = p != null ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Purchase " + sku)
                : new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Purchase " + sku + " failed");
        deliver("launchPurchaseFlow", () -> listener.onIabPurchaseFinished(r, p));
    }

    /** No purchase flow ever waits on an activity result here. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) { return false; }

    public void flagEndAsync() { asyncOperation = null; }

    public void dispose() {
        disposed = true;
        setupDone = false;
    }

    private IabResult result(String what) {
        return setupDone ? new IabResult(BILLING_RESPONSE_RESULT_OK, what)
                : new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, what + " without billing");
    }

    /** Answers on the main thread, as the store does; one operation at a time, nothing after dispose. */
    private void deliver(final String operation, final Runnable call) {
        if (operation != null) {
            if (asyncOperation != null)
                throw new IllegalStateException("Can't start " + operation + " because " + asyncOperation + " is in progress.");
            asyncOperation = operation;
        }
        main.post(() -> {
            if (operation != null && operation.equals(asyncOperation)) asyncOperation = null;
            if (!disposed) call.run();
        });
    }
}
