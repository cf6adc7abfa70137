/*
 * Wraps the Play Billing client in one shared instance. It loads localized prices, launches
 * purchases, and settles bought items by consuming or acknowledging them, reporting each outcome
 * to LDJniHelper on the GL thread. Every call that needs the billing service goes through
 * executeWhenConnected, which starts a single connection and queues later callers until setup
 * finishes, then runs either their success or their failure callback. Price queries fill
 * inAppDetails and subsDetails, and launchBillingFlow2 reads those maps, so a product's prices
 * must have been queried before its purchase can launch. Purchase results arrive in
 * onPurchasesUpdated, from the client listener or from queryPurchases, are split by signature
 * check and passed to processPurchases; consumables finish later in consumePurchase's listener,
 * with pendingProductId linking these asynchronous callbacks to the purchase that showed the
 * waiting screen.
 */
package billing;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClient.ProductType;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsParams.Product;
import com.android.billingclient.api.QueryPurchasesParams;
import com.alvinex.popcat.LDJniHelper;
import com.alvinex.popcat.PopCat;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Registered in initialize as the billing client's PurchasesUpdatedListener, so results of every
 * flow launched by launchBillingFlow2 come back through onPurchasesUpdated.
 */
public class BillingManager implements PurchasesUpdatedListener {

    /**
     * Created eagerly when the class loads; getInstance only builds a new one if this field has
     * been set to null.
     */
    static BillingManager instance = new BillingManager();
    /**
     * Built once in initialize and null until then; isSubscriptionSupported called before
     * initialize reaches its catch and returns false.
     */
    private BillingClient billingClient;
    /**
     * Public entry points call initialize while this is false, so setup happens lazily on the
     * first price query, purchase or purchase processing, and only once.
     */
    private boolean initialized = false;
    /**
     * True from startConnection until onBillingSetupFinished completes; while it is true,
     * executeWhenConnected queues callers instead of opening a second connection.
     */
    private boolean connecting = false;
    /**
     * Set true on a successful setup and false on disconnection; when it is false and no
     * connection is under way, the next executeWhenConnected call starts a new connection, which
     * is how the client reconnects.
     */
    private boolean connected;
    /**
     * In-app ProductDetails keyed by product id, rebuilt by each in-app price response;
     * launchBillingFlow2 cannot start an in-app purchase without an entry here.
     */
    Map<String, ProductDetails> inAppDetails = new HashMap<>();
    /**
     * Subscription ProductDetails keyed by product id, rebuilt when a subscription price response
     * carries a list; launchBillingFlow2 needs an entry here for subscriptions.
     */
    Map<String, ProductDetails> subsDetails = new HashMap<>();
    /**
     * Only ever set to true, by processPurchases when a verified non-consumable purchase is
     * handled.
     */
    private boolean subscriptionPurchased = false;

    /**
     * Success/failure callback pairs waiting for an in-progress connection; only touched while
     * holding pendingLock, and emptied after setup runs them.
     */
    private List<PendingTask> pendingTasks = new ArrayList<>();
    private Object pendingLock = new Object();

    /**
     * Verified consumable purchases whose consume has not yet succeeded; the consume listener
     * finds an entry by purchase token to recover the product id and order id it reports. Guarded
     * by consumableLock.
     */
    private ArrayList<Purchase> pendingConsumables = new ArrayList<>();
    private Object consumableLock = new Object();

    // 当前待购买的产品id
    private String pendingProductId = null;
    // 需要消耗的订单
    private Set<String> consumingTokens = new HashSet<>();
    /**
     * Guards consumingTokens, the set of purchase tokens whose consume request is in flight, so
     * the same token is not consumed twice at once.
     */
    private Object consumingLock = new Object();
    // 验签
    private String base64Key = null;

    /**
     * Posts the two parallel arrays, where localizedPrice[i] is the price of productIds[i], to
     * LDJniHelper on the GL thread.
     */
    private void notifyPricesUpdated(String[] productIds, String[] localizedPrice) {
        PopCat.sharedInstance().runOnGLThread(new Runnable() {
            @Override
            public void run() {
                LDJniHelper.didUpdateAllLocalizedPrice(productIds, localizedPrice);
            }
        });
    }

    /**
     * The one failure signal for both price queries, sent with an empty string, so the receiver
     * cannot tell whether the in-app or the subscription query failed.
     */
    private void notifyPriceUpdateFailed() {
        PopCat.sharedInstance().runOnGLThread(new Runnable() {
            @Override
            public void run() {
                LDJniHelper.updateAllLocalizedPriceFailed("");
            }
        });
    }

    /**
     * Queries subscription prices and refreshes subsDetails; queryInAppProducts calls it, and its
     * result is reported separately from the in-app one, so a caller may receive two price updates
     * or failures for one request. Null or empty ids fail at once without connecting.
     */
    private void querySubscriptionDetails(final String[] productIds) {
        if (!initialized) {
            initialize();
        }

        if (productIds == null || productIds.length == 0) {
            notifyPriceUpdateFailed();
            return;
        }

        try {
            executeWhenConnected(new Runnable() {
                @Override
                public void run() {
                    try {
                        // One SUBS product entry per id, in the given order; ids are passed
                        // through as given, duplicates included.
                        ImmutableList.Builder<Product> pb = ImmutableList.builder();
                        for (int i = 0; i < productIds.length; i++) {
                            pb.add(
                                    Product.newBuilder()
                                            .setProductId(
                                                    productIds[i]
                                            )
                                            .setProductType(
                                                    ProductType.SUBS
                                            )
                                            .build()
                            );
                        }
                        ImmutableList<Product> products = pb.build();

                        QueryProductDetailsParams queryProductDetailsParams =
                                QueryProductDetailsParams.newBuilder()
                                        .setProductList(products)
                                        .build();

                        // The response arrives asynchronously; the listener both refreshes the
                        // cache and reports prices, and any exception inside it becomes a price
                        // failure.
                        billingClient.queryProductDetailsAsync(
                                queryProductDetailsParams,
                                new ProductDetailsResponseListener() {
                                    public void onProductDetailsResponse(
                                            BillingResult billingResult,
                                            List<ProductDetails> productDetailsList) {
                                        try {
                                            // The cache is cleared and refilled whenever a list
                                            // arrives, whatever the response code; a null list
                                            // leaves earlier entries in place, so a failed query
                                            // does not block subscriptions already cached.
                                            if (productDetailsList != null) {
                                                subsDetails.clear();
                                                for (int i = 0; i < productDetailsList.size(); i++)
                                                {
                                                    ProductDetails productDetails = productDetailsList.get(i);
                                                    // Null entries are skipped so the map never holds a
                                                    // null value.
                                                    if (productDetails != null) {
                                                        subsDetails.put(
                                                                productDetails.getProductId(),
                                                                productDetails
                                                        );
                                                    }
                                                }
                                            }
                                            // process the result
                                            if (
                                                    billingResult.getResponseCode() ==
                                                            BillingResponseCode.OK
                                            )
                                            {
                                                // An OK response with no products counts as a
                                                // failure, so the receiver never gets an empty price
                                                // update from this path.
                                                if (
                                                        productDetailsList != null &&
                                                                productDetailsList.size() > 0
                                                )
                                                {
                                                    List<String> productIdList = new ArrayList<>();
                                                    List<String> localizedPriceList = new ArrayList<>();
                                                    for (ProductDetails productDetails : productDetailsList)
                                                    {
                                                        String productId = productDetails.getProductId();
                                                        String formattedPrice = null;

                                                        // The shown price is the first pricing phase of the
                                                        // first offer; if that phase is an introductory
                                                        // price, that price is reported rather than a later
                                                        // recurring one. launchBillingFlow2 buys the same
                                                        // first offer.
                                                        if (productDetails.getSubscriptionOfferDetails() != null &&
                                                                productDetails.getSubscriptionOfferDetails().size() > 0 &&
                                                                productDetails.getSubscriptionOfferDetails().get(0).getPricingPhases() != null &&
                                                                productDetails.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().size() > 0)
                                                        {
                                                            formattedPrice = productDetails.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice();
                                                        }

                                                        // Products lacking an id or an offer price are
                                                        // dropped, so the arrays can be shorter than the
                                                        // request: asking for 3 ids where one has no offers
                                                        // yields arrays of length 2.
                                                        if(productId != null && formattedPrice != null)
                                                        {
                                                            productIdList.add(productId);
                                                            localizedPriceList.add(formattedPrice);
                                                        }
                                                    }

                                                    // Both lists grow together, so the presized arrays
                                                    // have equal length and keep ids[i] paired with
                                                    // prices[i].
                                                    String[] ids = new String[productIdList.size()];
                                                    String[] prices = new String[localizedPriceList.size()];
                                                    productIdList.toArray(ids);
                                                    localizedPriceList.toArray(prices);
                                                    notifyPricesUpdated(ids, prices);
                                                } else
                                                    notifyPriceUpdateFailed();
                                            }
                                            else
                                            {
                                                notifyPriceUpdateFailed();
                                            }
                                        }
                                        catch (Exception ex) {
                                            ex.printStackTrace();
                                            notifyPriceUpdateFailed();
                                        }
                                    }
                                }
                        );
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                        notifyPriceUpdateFailed();
                    }
                };
            },
            new Runnable() {
                @Override
                public void run() {
                    try {
                        notifyPriceUpdateFailed();
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }
        catch (Exception ex) {
            // Catches failures thrown before the request is queued, so the caller still gets a
            // failure signal.
            ex.printStackTrace();
            notifyPriceUpdateFailed();
        }
    }

    /**
     * Returns the shared instance; the null check matters only if the static field was cleared.
     */
    public static BillingManager getInstance() {
        if (instance == null) {
            instance = new BillingManager();
        }
        return instance;
    }

    // 验签包括了订单的状态和验签
    private boolean isPurchaseVerified(Purchase purchase) {
        try {
            // Pending and unspecified states fail here before any signature work.
            if(purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED)
                return false;

            // Checks the signature over the original JSON with the key that initialize read from
            // LDJniHelper.
            return SignatureVerifier.verify(
                    base64Key,
                    purchase.getOriginalJson(),
                    purchase.getSignature()
            );
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Reports a failed purchase on two threads: the UI thread removes the waiting screen and shows
     * an alert only when both title and message are given, and the GL thread tells LDJniHelper.
     * Passing null texts gives a silent failure, used for user cancels.
     */
    private void notifyPurchaseFailed(final String productId, final String failedTitle, final String failedMsg) {
        PopCat.sharedInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PopCat.sharedInstance().dismissWaitingScreen();

                if (failedTitle != null && failedMsg != null)
                    PopCat.sharedInstance().showAlert(
                            failedTitle,
                            failedMsg,
                            LDJniHelper.getLocalizedString("OK", "Text/InAppPurchase.plist")
                    );
            }
        });

        // A null product id is sent as an empty string so the native call always receives a
        // string.
        PopCat.sharedInstance().runOnGLThread(new Runnable() {
            @Override
            public void run() {
                if (productId == null)
                    LDJniHelper.purchaseProductFailed("", "", 0);
                else
                    LDJniHelper.purchaseProductFailed(productId, "", 0);
            }
        });
    }

    /**
     * A null order id is sent as an empty string; the final argument is always 0 on this path.
     */
    private void notifyPurchaseSucceeded(final String productId, final String orderId) {
        PopCat.sharedInstance().runOnGLThread(new Runnable() {
            @Override
            public void run() {
                if (orderId == null)
                    LDJniHelper.didPurchaseProduct(productId, "", 0);
                else
                    LDJniHelper.didPurchaseProduct(productId, orderId, 0);
            }
        });
    }

    /**
     * Handles purchases that fail before or while launching the flow, as opposed to results
     * delivered in onPurchasesUpdated. Each code shows a failure alert; only ITEM_ALREADY_OWNED
     * also reruns queryPurchases.
     */
    public void onPurchaseError(
            String productId,
            int billingResponseCode)
    {
        // ITEM_ALREADY_OWNED means an earlier purchase of the item is still held; queryPurchases
        // reprocesses owned purchases so a consumable stuck before its consume gets consumed and
        // reported.
        if (billingResponseCode == BillingResponseCode.ITEM_ALREADY_OWNED) {
            // 调用queryPurchases，让消耗操作可以重试
            notifyPurchaseFailed(
                    productId,
                    LDJniHelper.getLocalizedString("PurchaseFailed", "Text/InAppPurchase.plist"),
                    LDJniHelper.getLocalizedString("AlreadyHaveItem", "Text/InAppPurchase.plist")
            );
            queryPurchases();
        }
        else {
            // 其他的错误
            notifyPurchaseFailed(
                    productId,
                    LDJniHelper.getLocalizedString("PurchaseFailed", "Text/InAppPurchase.plist"),
                    LDJniHelper.getLocalizedString("PleaseTryLater", "Text/InAppPurchase.plist")
            );
        }

        // Cleared only on a match, so an error for some other product does not drop the marker of
        // the purchase currently waiting.
        if (TextUtils.equals(pendingProductId, productId)) {
            pendingProductId = null;
        }
    }

    private void onSubscriptionPurchased(boolean purchased) {
    }

    /**
     * Settles purchases on one of three paths. OK with true consumes or acknowledges each
     * purchase; a non-OK code reports the pending purchase's failure by kind; OK with false
     * reports a verification failure for the pending purchase. The latter two do nothing if no
     * purchase is pending.
     */
    public void processPurchases(
            BillingResult billingResult,
            List<Purchase> purchases,
            boolean fromQueryPurchase) {
        // Lazily sets up the client, since the acknowledge call below needs billingClient.
        if (!initialized) {
            initialize();
        }

        int billingResponseCode = billingResult.getResponseCode();

        // This branch expects purchases to be non-null.
        if (billingResponseCode == BillingResponseCode.OK && fromQueryPurchase)
        {
            for (Purchase purchase : purchases)
            {
                // Only the first product id of each purchase is used; a purchase with no products
                // keeps the empty id and is skipped.
                String productId = "";
                List<String> productIdList = purchase.getProducts();
                if (productIdList.size() > 0) {
                    productId = productIdList.get(0);
                }

                if (productId != null && productId.length() > 0) {
                    // LDJniHelper.isConsumableProduct decides between consuming and acknowledging.
                    if (LDJniHelper.isConsumableProduct(productId)) {
                        // 消耗品：加入待消耗列表并消耗
                        synchronized (consumableLock) {
                            // The contains check keeps a single entry per equal Purchase when both
                            // queryPurchases and a purchase update report it.
                            if (!pendingConsumables.contains(purchase)) {
                                pendingConsumables.add(purchase);
                            }
                        }
                        // Success is not reported here; consumePurchase's listener reports it once
                        // the consume completes, and skips the token if a consume is already in
                        // flight.
                        consumePurchase(purchase.getPurchaseToken());
                    }
                    else {
                        // 固定产品/订阅产品：确认订单
                        subscriptionPurchased = true;
                        onSubscriptionPurchased(true);

                        // Already-acknowledged purchases get no notification, so a restored
                        // subscription found at startup sets subscriptionPurchased but does not
                        // call didPurchaseProduct again.
                        if (!purchase.isAcknowledged())
                        {
                            AcknowledgePurchaseParams acknowledgePurchaseParams =
                                    AcknowledgePurchaseParams.newBuilder()
                                            .setPurchaseToken(purchase.getPurchaseToken())
                                            .build();
                            AcknowledgePurchaseResponseListener listener = new AcknowledgePurchaseResponseListener() {
                                public void onAcknowledgePurchaseResponse(BillingResult ack_billingResult) {
                                    ack_billingResult.getResponseCode();
                                }
                            };
                            // The acknowledgement is sent asynchronously, and success is reported
                            // below without waiting for its result.
                            billingClient.acknowledgePurchase(acknowledgePurchaseParams, listener);

                            // 关闭等待界面
                            if (TextUtils.equals(pendingProductId, productId)) {
                                PopCat.sharedInstance().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        PopCat.sharedInstance().dismissWaitingScreen();
                                    }
                                });
                                // Clearing here keeps later error or verification-failure results
                                // from reporting a failure for this completed purchase.
                                pendingProductId = null;
                            }

                            // notify callback
                            notifyPurchaseSucceeded(productId, purchase.getOrderId());
                        }
                    }
                }
            }
        } else if (billingResponseCode != BillingResponseCode.OK) {
            // With nothing pending, errors are dropped, for example a failed purchase query at
            // startup stays silent.
            if (pendingProductId != null) {
                // Cancels and unavailable items fail silently, with no alert.
                if (
                        billingResponseCode == BillingResponseCode.USER_CANCELED ||
                        billingResponseCode == BillingResponseCode.ITEM_UNAVAILABLE
                ) {
                    // 用户取消购买/商品不可用
                    notifyPurchaseFailed(pendingProductId, null, null);
                } else if (billingResponseCode == BillingResponseCode.ITEM_ALREADY_OWNED) {
                    // 调用queryPurchases，让消耗操作可以重试
                    notifyPurchaseFailed(
                            pendingProductId,
                            LDJniHelper.getLocalizedString("PurchaseFailed", "Text/InAppPurchase.plist"),
                            LDJniHelper.getLocalizedString("AlreadyHaveItem", "Text/InAppPurchase.plist")
                    );
                    // Reprocesses owned purchases so a consumable whose consume did not go through
                    // is retried.
                    queryPurchases();
                } else {
                    notifyPurchaseFailed(
                            pendingProductId,
                            LDJniHelper.getLocalizedString("PurchaseFailed", "Text/InAppPurchase.plist"),
                            LDJniHelper.getLocalizedString("PleaseTryLater", "Text/InAppPurchase.plist")
                    );
                }
                // Cleared on every error path so the next purchase starts fresh.
                pendingProductId = null;
            }
        } else {
            // 验签失败的订单
            if (pendingProductId != null) {
                // Reached with an OK code and false, which onPurchasesUpdated passes when some
                // purchase failed verification; the pending purchase is reported failed with the
                // Retry text in the alert.
                notifyPurchaseFailed(
                        pendingProductId,
                        LDJniHelper.getLocalizedString("VerifyPurchaseFailed", "Text/InAppPurchase.plist"),
                        LDJniHelper.getLocalizedString("Retry", "Text/InAppPurchase.plist")
                );
                pendingProductId = null;
            }
        }
    }

    /**
     * Starts a purchase: records the product so later callbacks can match it, shows the waiting
     * screen on the calling thread and launches the flow asynchronously. Only one product is
     * tracked, so a second call before the first finishes replaces pendingProductId.
     */
    public void purchaseProduct(
            String productId,
            boolean isSubscription) {
        if (!initialized) {
            initialize();
        }

        try {
            pendingProductId = productId;
            // show waiting view
            PopCat.sharedInstance().showWaitingScreen(LDJniHelper.getLocalizedString("Purchasing", "Text/InAppPurchase.plist"));

            // The type strings passed here are the ones launchBillingFlow2 compares against to
            // choose the detail map and flow form.
            launchBillingFlow2(productId, isSubscription ? "subs" : "inapp");
        }
        catch (Exception e) {
            notifyPurchaseFailed(
                    productId,
                    LDJniHelper.getLocalizedString("PurchaseFailed", "Text/InAppPurchase.plist"),
                    LDJniHelper.getLocalizedString("PleaseTryLater", "Text/InAppPurchase.plist")
            );

            pendingProductId = null;
        }
    }

    /**
     * Starts the subscription price query and then the in-app one, each reported on its own. If
     * productIds is null or empty it fails before touching subscriptions, so product ids [] with
     * subscription ids ["s"] gives one failure and no subscription query.
     */
    public void queryInAppProducts(
            final String[] productIds,
            final String[] subsIds) {
        if (!initialized) {
            initialize();
        }

        if (productIds == null || productIds.length == 0) {
            notifyPriceUpdateFailed();
            return;
        }

        // Runs on the same shared instance; it waits for the connection itself and reports its own
        // success or failure.
        getInstance().querySubscriptionDetails(subsIds);

        try {
            executeWhenConnected(new Runnable() {
                @Override
                public void run() {
                    try {
                        ImmutableList.Builder<Product> pb = ImmutableList.builder();
                        for (int i = 0; i < productIds.length; i++) {
                            pb.add(
                                    Product.newBuilder()
                                            .setProductId(
                                                    productIds[i]
                                            )
                                            .setProductType(
                                                    ProductType.INAPP
                                            )
                                            .build()
                            );
                        }
                        ImmutableList<Product> products = pb.build();

                        QueryProductDetailsParams queryProductDetailsParams =
                                QueryProductDetailsParams.newBuilder()
                                        .setProductList(products)
                                        .build();

                        billingClient.queryProductDetailsAsync(
                                queryProductDetailsParams,
                                new ProductDetailsResponseListener() {
                                    public void onProductDetailsResponse(
                                            BillingResult billingResult,
                                            List<ProductDetails> productDetailsList) {
                                        try {
                                            // Cleared on every response, even a failed one with no
                                            // list; after such a failure every in-app purchase
                                            // fails with ERROR until a later query succeeds.
                                            inAppDetails.clear();
                                            if (productDetailsList != null) {
                                                for (int i = 0; i < productDetailsList.size(); i++)
                                                {
                                                    // Unlike the subscription cache, entries are not
                                                    // checked for null here; an exception sends a price
                                                    // failure.
                                                    inAppDetails.put(
                                                            productDetailsList.get(i).getProductId(),
                                                            productDetailsList.get(i)
                                                    );
                                                }
                                            }
                                            // process the result
                                            if (
                                                    billingResult.getResponseCode() ==
                                                            BillingResponseCode.OK
                                            )
                                            {
                                                if (
                                                        productDetailsList != null &&
                                                                productDetailsList.size() > 0
                                                )
                                                {
                                                    List<String> productIdList = new ArrayList<>();
                                                    List<String> localizedPriceList = new ArrayList<>();
                                                    for (ProductDetails productDetails : productDetailsList)
                                                    {
                                                        String productId = productDetails.getProductId();
                                                        String formattedPrice = null;
                                                        // Only the one-time offer price is used; products
                                                        // without one are left out of the reported arrays.
                                                        if (productDetails.getOneTimePurchaseOfferDetails() != null) {
                                                            formattedPrice = productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
                                                        }

                                                        if(productId != null && formattedPrice != null)
                                                        {
                                                            productIdList.add(productId);
                                                            localizedPriceList.add(formattedPrice);
                                                        }
                                                    }

                                                    // Presized to the list sizes, which are always
                                                    // equal, so ids and prices stay paired by index.
                                                    String[] ids = new String[productIdList.size()];
                                                    String[] prices = new String[localizedPriceList.size()];

                                                    productIdList.toArray(ids);
                                                    localizedPriceList.toArray(prices);

                                                    notifyPricesUpdated(ids, prices);
                                                } else
                                                    notifyPriceUpdateFailed();
                                            }
                                            else
                                            {
                                                // A non-OK code reports failure even though the
                                                // cache above was already cleared.
                                                notifyPriceUpdateFailed();
                                            }
                                        }
                                        catch (Exception ex) {
                                            ex.printStackTrace();
                                            notifyPriceUpdateFailed();
                                        }
                                    }
                                }
                        );
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                        notifyPriceUpdateFailed();
                    }
                };
            },
            new Runnable() {
                @Override
                public void run() {
                    try {
                        notifyPriceUpdateFailed();
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }
        catch (Exception ex) {
            ex.printStackTrace();
            notifyPriceUpdateFailed();
        }
    }

    /**
     * Shown when consuming the pending purchase fails or the connection for it fails. Later
     * reports the purchase failed silently; Retry shows the waiting screen and consumes the same
     * token again. Failed consumes leave the purchase in pendingConsumables, so the retried
     * consume's listener still finds it.
     */
    public void showVerifyRetryDialog(final String token) {
        PopCat.sharedInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // close waiting screen
                PopCat.sharedInstance().dismissWaitingScreen();

                String title = LDJniHelper.getLocalizedString("PurchaseFailed", "Text/InAppPurchase.plist");
                String message = LDJniHelper.getLocalizedString("VerifyPurchaseFailedRetry", "Text/InAppPurchase.plist");
                String retry = LDJniHelper.getLocalizedString("Retry", "Text/InAppPurchase.plist");
                String later = LDJniHelper.getLocalizedString("Later", "Text/InAppPurchase.plist");

                AlertDialog alertDialog = new AlertDialog.Builder(PopCat.sharedInstance())
                        .setTitle(title)
                        .setMessage(message)
                        .setNegativeButton(later, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Fails and clears only if a purchase is still pending when the
                                // user answers.
                                if (pendingProductId != null) {
                                    notifyPurchaseFailed(pendingProductId, null, null);
                                    pendingProductId = null;
                                }
                            }
                        })
                        .setPositiveButton(retry, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Retry needs the billing client built by initialize; otherwise
                                // the dialog just closes.
                                if (initialized) {
                                    PopCat.sharedInstance().showWaitingScreen(LDJniHelper.getLocalizedString("Verifying", "Text/InAppPurchase.plist"));
                                    // consumePurchase ignores the token while an earlier consume
                                    // of it is in flight.
                                    BillingManager.getInstance().consumePurchase(token);
                                }
                            }
                        })
                        .create();

                alertDialog.show();
            }
        });
    }

    // 按验签结果拆分订单后处理
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // process the result
        try
        {
            // Only the OK branch expects a non-null list.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
            {
                // 拆开验签成功的和验签失败的
                List<Purchase> purchases_ok = new ArrayList<>();
                List<Purchase> purchases_pending = new ArrayList<>();
                // Each purchase is checked for state and signature before anything is granted.
                for (Purchase purchase : purchases)
                {
                    if (
                            isPurchaseVerified(purchase)
                    ) {
                        // 已验签的订单
                        purchases_ok.add(purchase);
                    }
                    else
                    {
                        // 未验签订单
                        purchases_pending.add(purchase);
                    }
                }

                // 处理验签成功的
                if (purchases_ok.size() > 0) {
                    // Verified purchases take the settling path of processPurchases.
                    processPurchases(billingResult, purchases_ok, true);
                }

                // 处理验签失败的
                if (purchases_pending.size() > 0) {
                    // Passing false with an OK result routes processPurchases into its
                    // verification-failure branch, which reports VerifyPurchaseFailed for the
                    // pending product.
                    processPurchases(billingResult, purchases_ok, false);
                }
            }
            else
            {
                // 错误结果
                processPurchases(billingResult, purchases, false);
            }
        }
        catch (Exception ex) {
            // Exceptions are swallowed so none propagate into the billing client's callback.
            ex.printStackTrace();
        }
    }

    /**
     * Synchronous feature check on the client; any non-OK code or an exception means unsupported.
     */
    public boolean isSubscriptionSupported() {
        try {
            BillingResult billingResult = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
            return (billingResult.getResponseCode() == BillingResponseCode.OK);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }
    // 查询已有的inapp和subs订单，按购买回调处理
    public void queryPurchases() {
        // Fetches owned in-app and subscription purchases and runs each result through
        // onPurchasesUpdated, so anything owned but unsettled is consumed or acknowledged as if
        // just bought. No failure callback is given, so a failed connection leaves this silent.
        try {
            executeWhenConnected(new Runnable() {
                @Override
                public void run() {
                    try {
                        // inapp
                        QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                                .setProductType(ProductType.INAPP)
                                .build();
                        // Both queries are started back to back without waiting; their responses
                        // can arrive in either order.
                        billingClient.queryPurchasesAsync(
                                queryPurchasesParams,
                                new PurchasesResponseListener() {
                                    public void onQueryPurchasesResponse(
                                            BillingResult billingResult,
                                            List<Purchase> purchases) {
                                        try {
                                            onPurchasesUpdated(billingResult, purchases);
                                        }
                                        catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                }
                        );

                        // subs
                        queryPurchasesParams = QueryPurchasesParams.newBuilder()
                                .setProductType(ProductType.SUBS)
                                .build();
                        // Subscription purchases take the same path and, being non-consumable, are
                        // acknowledged if needed.
                        billingClient.queryPurchasesAsync(
                                queryPurchasesParams,
                                new PurchasesResponseListener() {
                                    public void onQueryPurchasesResponse(
                                            BillingResult billingResult,
                                            List<Purchase> purchases) {
                                        try {
                                            onPurchasesUpdated(billingResult, purchases);
                                        }
                                        catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                }
                        );
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }, null);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs onConnected once the client is connected. Already connected: it runs at once on the
     * calling thread. Connecting: the pair is queued and run from the setup callback. Otherwise:
     * it starts a connection itself. On failed setup each waiter's onFailure runs instead. Every
     * caller here passes a non-null onConnected.
     */
    public void executeWhenConnected(
            final Runnable onConnected,
            final Runnable onFailure)
    {
        try {
            // The fast path takes no lock and no check of connecting.
            if (connected) {
                onConnected.run();
                return;
            }
            // If both callbacks are null there is nothing to queue and the call just returns.
            if (connecting) {
                if (onConnected != null || onFailure != null)
                {
                    synchronized (pendingLock) {
                        // Setup may have finished and emptied the queue since connecting was read.
                        if (connected) {
                            // Runs outside the queue because setup has already drained it.
                            if (onConnected != null) onConnected.run();
                            return;
                        }
                        PendingTask task = new PendingTask();
                        task.onSuccess = onConnected;
                        task.onFailure = onFailure;
                        pendingTasks.add(task);
                    }
                }
                return;
            }
            // Set before startConnection so calls made while setup is under way queue rather than
            // start another connection.
            connecting = true;
            billingClient.startConnection(
                    new BillingClientStateListener() {
                        @Override
                        public void onBillingServiceDisconnected() {
                            // Only connected is cleared; nothing reconnects here, the next
                            // executeWhenConnected call does.
                            connected = false;
                        }

                        @Override
                        public void onBillingSetupFinished(BillingResult billingResult) {
                            try {
                                if (billingResult.getResponseCode() ==
                                        BillingResponseCode.OK) {
                                    connected = true;
                                    // The caller that opened the connection runs first, then
                                    // queued tasks in the order they were added.
                                    if (onConnected != null) onConnected.run();
                                    synchronized (pendingLock) {
                                        if (pendingTasks.size() > 0) {
                                            Iterator<PendingTask> it = pendingTasks.iterator();
                                            while (it.hasNext()) {
                                                PendingTask task = it.next();
                                                if (task.onSuccess != null) task.onSuccess.run();
                                            }
                                            // Tasks run while pendingLock is held and the queue is
                                            // cleared only afterwards; tasks that call
                                            // executeWhenConnected take the connected path, since
                                            // connected is already true.
                                            pendingTasks.clear();
                                        }
                                    }
                                } else {
                                    // On failed setup the opener and every queued task get their
                                    // failure callbacks, and none of their success callbacks run.
                                    if (onFailure != null) onFailure.run();
                                    synchronized (pendingLock) {
                                        if (pendingTasks.size() > 0) {
                                            Iterator<PendingTask> it = pendingTasks.iterator();
                                            while (it.hasNext()) {
                                                PendingTask task = it.next();
                                                if (task.onFailure != null) task.onFailure.run();
                                            }
                                            pendingTasks.clear();
                                        }
                                    }
                                }
                                // Cleared after the callbacks, so the next call after a failed
                                // setup starts a fresh connection.
                                connecting = false;
                            }
                            catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Consumes one purchase token; the listener reports success for the purchase found in
     * pendingConsumables, or offers a retry dialog when the failing purchase is the pending one. A
     * token already being consumed is ignored, so two back-to-back queryPurchases runs issue one
     * consume.
     */
    public void consumePurchase(final String token) {
        try {
            synchronized (consumingLock) {
                if (consumingTokens.contains(token)) return;
                consumingTokens.add(token);
            }

            // Built before connecting so both the success path and later retries share the same
            // handling.
            final ConsumeResponseListener listener = new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(
                        BillingResult billingResult,
                        String outToken) {
                    try {
                        synchronized (consumingLock) {
                            // Removed first so a retry of this token can be issued right away,
                            // including from the retry dialog.
                            consumingTokens.remove(outToken);
                        }

                        // 从pendingConsumables里面找回之前的purchase，然后发出callback
                        Purchase targetPurchase = null;
                        // The token from the response is used to find the matching entry. It is
                        // removed only when the consume succeeded, so a retried consume finds it.
                        synchronized (consumableLock) {
                            // A token with no entry, for example one consumed through the retry
                            // dialog after the entry was removed, leaves targetPurchase null and
                            // reports nothing on success.
                            Iterator<Purchase> it = pendingConsumables.iterator();
                            while (it.hasNext()) {
                                Purchase item = it.next();
                                if (TextUtils.equals(outToken, item.getPurchaseToken())) {
                                    targetPurchase = item;
                                    if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                                        pendingConsumables.remove(targetPurchase);
                                    }
                                    break;
                                }
                            }
                        }

                        // The response code is read again and decides between reporting success
                        // and offering a retry.
                        int code = billingResult.getResponseCode();
                        if (code == BillingResponseCode.OK) {
                            // Success is reported only when the purchase was found, which keeps
                            // product and order ids available for the report.
                            if (targetPurchase != null) {
                                String productId = "";
                                List<String> productIdList = targetPurchase.getProducts();
                                if (productIdList.size() > 0) {
                                    productId = productIdList.get(0);
                                }

                                // Restored purchases that are not the pending one are still
                                // reported, but leave the waiting screen alone.
                                if (pendingProductId != null &&
                                        TextUtils.equals(pendingProductId, productId)
                                )
                                {
                                    PopCat.sharedInstance().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            PopCat.sharedInstance().dismissWaitingScreen();
                                        }
                                    });
                                    pendingProductId = null;
                                }
                                notifyPurchaseSucceeded(productId, targetPurchase.getOrderId());
                            }
                        }
                        else {
                            // Failures for purchases other than the pending one stay silent; they
                            // remain in pendingConsumables and are consumed again on a later
                            // queryPurchases.
                            if (pendingProductId != null && targetPurchase != null) {
                                String productId = "";
                                List<String> productIdList = targetPurchase.getProducts();
                                if (productIdList.size() > 0) {
                                    productId = productIdList.get(0);
                                }

                                if (TextUtils.equals(pendingProductId, productId)) {
                                    // 显示重试dialog
                                    showVerifyRetryDialog(outToken);
                                }
                            }
                        }
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            };

            executeWhenConnected(new Runnable() {
                @Override
                public void run() {
                    try {
                        ConsumeParams consumeParams =
                        ConsumeParams.newBuilder()
                                .setPurchaseToken(token)
                                .build();

                        billingClient.consumeAsync(consumeParams, listener);
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }, new Runnable() {
                @Override
                public void run() {
                    try {
                        // 连接失败，等同于消耗失败
                        synchronized (consumingLock) {
                            // The token is released so the retry dialog or a later query can
                            // consume it again.
                            consumingTokens.remove(token);
                            if (pendingProductId != null) {
                                // The dialog is offered whenever any purchase is pending, whether
                                // or not this token belongs to it.
                                showVerifyRetryDialog(token);
                            }
                        }
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds the client with this object as its purchase listener and pending purchases enabled,
     * then connects and runs queryPurchases, settling purchases left over from earlier sessions.
     */
    public void initialize() {
        try {
            if (!initialized) {
                // Set first so a reentrant call made while setup is running does not build a
                // second client.
                initialized = true;

                // Read before any purchase arrives, since isPurchaseVerified checks signatures
                // with this key.
                base64Key = LDJniHelper.getGooglePlayIABBase64Key();
                // init
                billingClient = BillingClient.newBuilder(PopCat.sharedInstance())
                        .setListener(this)
                        .enablePendingPurchases()
                        .build();

                // Starts the first connection; waiters queued while it is under way run after this
                // query.
                executeWhenConnected(new Runnable() {
                    @Override
                    public void run() {
                        BillingManager.this.queryPurchases();
                    }
                }, null);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Launches the purchase screen for a product whose details were cached by a price query; every
     * failure before the screen opens goes to onPurchaseError with a response code. A successful
     * launch only means the screen opened: the result arrives later in onPurchasesUpdated.
     */
    public void launchBillingFlow2(final String productId, final String productType) {
        try {
            executeWhenConnected(new Runnable() {
                @Override
                public void run() {
                    try {

                        // FEATURE_NOT_SUPPORTED is not ITEM_ALREADY_OWNED, so the user sees the
                        // PleaseTryLater alert.
                        if (productType == "subs" && !isSubscriptionSupported()) {
                            BillingManager.getInstance().onPurchaseError(
                                    productId,
                                    BillingResponseCode.FEATURE_NOT_SUPPORTED // -2
                            );
                            return;
                        }

                        // The cache is filled only by price queries, so a purchase before its
                        // query returned finds nothing here.
                        ProductDetails productDetails = null;
                        if(productType == "inapp") {
                            productDetails = inAppDetails.get(productId);
                        }
                        else if(productType == "subs") {
                            productDetails = subsDetails.get(productId);
                        }

                        // For example, purchaseProduct("x", false) before the in-app query cached
                        // "x" fails with ERROR and a PleaseTryLater alert.
                        if (productDetails != null)
                        {
                            BillingFlowParams billingFlowParams = null;
                            if(productType == "inapp")
                            {
                                // In-app purchases need only the product details, with no offer
                                // token.
                                ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                                        ImmutableList.of(
                                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                                        // retrieve a value from "productDetails"
                                                        // by calling queryProductDetailsAsync()
                                                        .setProductDetails(productDetails)
                                                        .build()
                                        );

                                billingFlowParams = BillingFlowParams.newBuilder()
                                                    .setProductDetailsParamsList(productDetailsParamsList)
                                                    .build();

                            }
                            else if(productType == "subs")
                            {
                                List<ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetails = productDetails.getSubscriptionOfferDetails();
                                // The first offer is used, the same offer whose first pricing
                                // phase querySubscriptionDetails shows as the price.
                                String offerToken = subscriptionOfferDetails.get(0).getOfferToken();

                                ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                                        ImmutableList.of(
                                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                                        // retrieve a value from "productDetails"
                                                        // by calling queryProductDetailsAsync()
                                                        .setProductDetails(productDetails)
                                                        // to get an offer token, call ProductDetails.getSubscriptionOfferDetails()
                                                        // for a list of offers that are available to the user
                                                        .setOfferToken(offerToken)
                                                        .build()
                                        );

                                billingFlowParams = BillingFlowParams.newBuilder()
                                        .setProductDetailsParamsList(productDetailsParamsList)
                                        .build();
                            }

                            // Launch the billing flow
                            BillingResult billingResult = billingClient.launchBillingFlow(PopCat.sharedInstance(), billingFlowParams);
                            // Launch errors such as ITEM_ALREADY_OWNED go through onPurchaseError,
                            // which for that code reruns queryPurchases.
                            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                // 跳转失败
                                BillingManager.getInstance().onPurchaseError(
                                        productId,
                                        billingResult.getResponseCode()
                                );
                            }
                        }
                        else {
                            // No cached details, or a type matching neither string, ends as a
                            // generic error.
                            BillingManager.getInstance().onPurchaseError(
                                    productId,
                                    BillingResponseCode.ERROR // 6
                            );
                        }
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                        // For example a subscription without offers: the purchase fails as ERROR.
                        BillingManager.getInstance().onPurchaseError(productId, BillingResponseCode.ERROR);
                    }
                }
            }, new Runnable() {
                @Override
                public void run() {
                    try {
                        // A failed connection is reported as SERVICE_UNAVAILABLE, which shows the
                        // PleaseTryLater alert and clears the pending product.
                        BillingManager.getInstance().onPurchaseError(
                                productId,
                                BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE // 2
                        );
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
