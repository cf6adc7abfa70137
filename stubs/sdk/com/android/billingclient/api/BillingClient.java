/*
 * Stand-in for the Google Play Billing Library, not served by any registry here: only what
 * billing.BillingManager calls. It answers later on the main thread, as the real one: it connects;
 * product details come from catalogue.properties beside it; nothing is owned and every purchase
 * screen ends cancelled unless a test's own call (addOwnedPurchase, setPurchaseToDeliver) says
 * otherwise; consume and acknowledge succeed, unless a test's own call (failNextConsume) says
 * otherwise.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class BillingClient {
    private static final Properties catalogue = loadCatalogue();
    /** The owned purchases, by purchase token. */
    private static final Map<String, Purchase> owned = new LinkedHashMap<>();
    private static Purchase purchaseToDeliver;
    private static boolean consumeFails;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;

    /**
     * Only some of the library's response codes, which also has ITEM_NOT_OWNED, DEVELOPER_ERROR
     * and others; the values given match it.
     */
    public interface BillingResponseCode {
        int FEATURE_NOT_SUPPORTED = -2;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int ITEM_UNAVAILABLE = 4;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
    }

    public interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
    }

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored; the library's client uses it to bind to the Play Store service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /** Test hook: the purchase is owned, as if bought on an earlier run. */
    public static void addOwnedPurchase(Purchase purchase) {
        owned.put(purchase.getPurchaseToken(), purchase);
    }

    /** Test hook: the next purchase screen ends paid with this purchase instead of cancelled. */
    public static void setPurchaseToDeliver(Purchase purchase) {
        purchaseToDeliver = purchase;
    }

    /** Test hook: the next consume answers ERROR and leaves the purchase owned. */
    public static void failNextConsume() {
        consumeFails = true;
    }

    /** Test hook: nothing owned, nothing to deliver, consumes succeed. */
    public static void reset() {
        owned.clear();
        purchaseToDeliver = null;
        consumeFails = false;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        // Always reports OK with no service behind it, where the library can report billing
        // unavailable or a lost connection.
        mainHandler.post(() -> stateListener.onBillingSetupFinished(result(BillingResponseCode.OK)));
    }

    public BillingResult isFeatureSupported(String feature) {
        // A fixed answer, only subscriptions supported, where the library asks the installed Play
        // Store.
        return result(FeatureType.SUBSCRIPTIONS.equals(feature)
                ? BillingResponseCode.OK : BillingResponseCode.FEATURE_NOT_SUPPORTED);
    }

    /** The asked products of the asked type that the catalogue has; the others are left out. */
    public void queryProductDetailsAsync(QueryProductDetailsParams params,
            ProductDetailsResponseListener responseListener) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            String[] entry = catalogue.getProperty(product.productId, "").split(",", 2);
            if (entry.length == 2 && entry[0].equals(product.productType)) {
                found.add(new ProductDetails(product.productId, entry[0], entry[1]));
            }
        }
        mainHandler.post(() -> responseListener.onProductDetailsResponse(result(BillingResponseCode.OK), found));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        mainHandler.post(() -> {
            List<Purchase> found = new ArrayList<>();
            for (Purchase purchase : owned.values()) {
                if (params.productType.equals(typeOf(purchase))) {
                    found.add(purchase);
                }
            }
            responseListener.onQueryPurchasesResponse(result(BillingResponseCode.OK), found);
        });
    }

    /** Opens the purchase screen (OK); its outcome comes later through the listener. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final Purchase purchase = purchaseToDeliver;
        purchaseToDeliver = null;
        mainHandler.post(() -> {
            if (purchase == null) {
                listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
            } else {
                owned.put(purchase.getPurchaseToken(), purchase);
                listener.onPurchasesUpdated(result(BillingResponseCode.OK), Collections.singletonList(purchase));
            }
        });
        return result(BillingResponseCode.OK);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        final boolean fails = consumeFails;
        consumeFails = false;
        mainHandler.post(() -> {
            if (!fails) {
                owned.remove(params.purchaseToken);
            }
            responseListener.onConsumeResponse(
                    result(fails ? BillingResponseCode.ERROR : BillingResponseCode.OK), params.purchaseToken);
        });
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params,
            AcknowledgePurchaseResponseListener responseListener) {
        mainHandler.post(() -> {
            Purchase purchase = owned.get(params.purchaseToken);
            if (purchase != null) {
                owned.put(params.purchaseToken, purchase.acknowledged());
            }
            responseListener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK));
        });
    }

    private static BillingResult result(int responseCode) {
        return BillingResult.newBuilder().setResponseCode(responseCode).build();
    }

    /** The catalogue's type of the purchase's first product; inapp for one it does not know. */
    private static String typeOf(Purchase purchase) {
        List<String> products = purchase.getProducts();
        String entry = products.isEmpty() ? "" : catalogue.getProperty(products.get(0), "");
        return entry.startsWith(ProductType.SUBS + ",") ? ProductType.SUBS : ProductType.INAPP;
    }

    private static Properties loadCatalogue() {
        Properties properties = new Properties();
        try (InputStream in = BillingClient.class.getResourceAsStream("catalogue.properties")) {
            properties.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return properties;
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Does nothing, and build() does not require it, while the library's build() throws unless
         * pending purchases are enabled.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Builds even with no listener set, where the library's build() throws.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
