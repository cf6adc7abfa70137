/*
 * Drives BillingManager through LDJniHelper under Robolectric. Each test checks what the game is
 * told (ShadowLDJniHelper.calls), which dialogs appear and what reaches the purchases listener.
 * Purchases are built as JSON and signed with fresh RSA keys, so SignatureVerifier can be steered
 * to accept or refuse them. Store callbacks run on the main looper, so each test calls idle before
 * asserting.
 */
package billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;

import com.alvinex.popcat.LDJniHelper;
import com.alvinex.popcat.PopCat;
import com.alvinex.popcat.ShadowLDJniHelper;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {
    /** What reached the manager's purchases listener: response code, then each product id. */
    private final List<String> updates = new ArrayList<>();
    /**
     * The same list the shadow appends to. Tests clear it to keep only the calls of the step under
     * test.
     */
    private final List<String> calls = ShadowLDJniHelper.calls;

    @Before
    public void setUp() {
        // Resets the helper and BillingClient statics so each test starts from the same state.
        ShadowLDJniHelper.reset();
        BillingClient.reset();
        // The subclass records every update and then passes it on. Calls made straight to
        // processPurchases bypass it and are never recorded.
        BillingManager.instance = new BillingManager() {
            @Override
            public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
                String update = String.valueOf(result.getResponseCode());
                for (Purchase purchase : purchases == null ? Collections.<Purchase>emptyList() : purchases) {
                    update += " " + purchase.getProducts().get(0) + (purchase.isAcknowledged() ? "(acknowledged)" : "");
                }
                updates.add(update);
                super.onPurchasesUpdated(result, purchases);
            }
        };
        // Creating the activity sets PopCat.sharedInstance for the code under test.
        Robolectric.buildActivity(PopCat.class).setup();
    }

    /** Leaves no key or calls behind for other test classes: the shadow's @Resetter is not run. */
    @After
    public void tearDown() {
        ShadowLDJniHelper.reset();
    }

    private static void idle() {
        // Runs the tasks posted to the main looper; until then, queued callbacks have not
        // happened.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static KeyPair keyPair() throws Exception {
        // Each call makes a new unrelated 2048-bit pair, so two calls give a signer whose
        // signatures the other key rejects.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    private static String sign(KeyPair signer, String data) throws Exception {
        // SHA1withRSA over the UTF-8 bytes, base64-encoded: the same form SignatureVerifier
        // checks.
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(signer.getPrivate());
        signature.update(data.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(signature.sign());
    }

    private static String publicKey(KeyPair keys) {
        // getEncoded gives the X.509 form that X509EncodedKeySpec expects.
        return Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
    }

    /** A purchased, unacknowledged purchase, signed by signer (null: no signature). */
    private static Purchase purchase(String productId, KeyPair signer) throws Exception {
        // The orderId GPA.<id> later shows up as the second argument of didPurchaseProduct.
        String json = "{\"orderId\":\"GPA." + productId + "\",\"purchaseToken\":\"token-" + productId
                + "\",\"productIds\":[\"" + productId + "\"],\"purchaseState\":0,\"acknowledged\":false}";
        return new Purchase(json, signer == null ? null : sign(signer, json));
    }

    private void queryCoinsSmall() {
        LDJniHelper.initIAP();
        LDJniHelper.requestLocalizedPrice(new String[] {"coins_small"});
        idle();
        // Leaves only the calls made by the next steps.
        calls.clear();
    }

    private void assertDeliveredPurchaseRefused(Purchase purchase) {
        BillingClient.setPurchaseToDeliver(purchase);
        LDJniHelper.purchaseProduct("coins_small");
        idle();
        assertEquals("VerifyPurchaseFailed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // A refusal reports an empty second argument and 0.
        assertEquals(Collections.singletonList("purchaseProductFailed(coins_small, , 0)"), calls);
        calls.clear();
    }

    /** Owned from the start, declared verified by the test itself, then owned purchases queried again. */
    private void processOwnedAsVerified(Purchase purchase) {
        BillingClient.addOwnedPurchase(purchase);
        LDJniHelper.initIAP();
        idle();
        BillingResult ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
        // The true argument marks the purchase as verified, as the test itself declares; no
        // signature check is involved.
        BillingManager.getInstance().processPurchases(ok, Collections.singletonList(purchase), true);
        idle();
        // Queried again so the updates show whether the purchase was consumed or acknowledged.
        BillingManager.getInstance().queryPurchases();
        idle();
    }

    @Test
    public void initIapConnectsAndQueriesOwnedPurchases() throws Exception {
        BillingClient.addOwnedPurchase(purchase("remove_ads", null));
        LDJniHelper.initIAP();
        idle();
        // The owned purchase arrives with code 0 (OK), followed by an empty update.
        assertEquals(Arrays.asList("0 remove_ads", "0"), updates);
        assertEquals(Collections.emptyList(), calls);
    }

    @Test
    public void requestLocalizedPriceReportsKnownProducts() {
        LDJniHelper.initIAP();
        LDJniHelper.requestLocalizedPrice(new String[] {"coins_small", "unknown", "remove_ads"});
        idle();
        // "unknown" is left out of both lists of the success report.
        assertEquals(Arrays.asList("updateAllLocalizedPriceFailed()",
                "didUpdateAllLocalizedPrice((coins_small, remove_ads), ($0.99, $2.99))"), calls);
    }

    @Test
    public void requestLocalizedPriceWithNoIdsFails() {
        // Runs without initIAP.
        LDJniHelper.requestLocalizedPrice(new String[0]);
        idle();
        assertEquals(Collections.singletonList("updateAllLocalizedPriceFailed()"), calls);
    }

    @Test
    public void purchaseOfQueriedProductEndsUnpaid() {
        queryCoinsSmall();
        LDJniHelper.purchaseProduct("coins_small");
        Dialog waitingScreen = ShadowDialog.getLatestDialog();
        // The waiting screen is already up before idle, so it shows before any store work runs.
        assertTrue(waitingScreen instanceof ProgressDialog && waitingScreen.isShowing());
        idle();
        // No purchase is delivered, so the flow ends with the screen dismissed and a failure
        // reported.
        assertFalse(waitingScreen.isShowing());
        assertEquals(Collections.singletonList("purchaseProductFailed(coins_small, , 0)"), calls);
    }

    @Test
    public void subscriptionWithoutOfferFails() {
        LDJniHelper.initIAP();
        // vip_trial is queried as a subscription, and the purchase below passes true for it.
        BillingManager.getInstance().queryInAppProducts(new String[] {"coins_small"}, new String[] {"vip_trial"});
        idle();
        calls.clear();
        BillingManager.getInstance().purchaseProduct("vip_trial", true);
        idle();
        // The first dialog shown is the waiting screen, which must be closed by now.
        assertFalse(ShadowDialog.getShownDialogs().get(0).isShowing());
        assertEquals("Please try again later.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(Collections.singletonList("purchaseProductFailed(vip_trial, , 0)"), calls);
    }

    @Test
    public void purchaseOfProductNeverQueriedFailsWithTryLater() {
        LDJniHelper.initIAP();
        // Without a price query no product details exist, so the purchase fails with the try-later
        // alert.
        LDJniHelper.purchaseProduct("coins_small");
        idle();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please try again later.", shadowOf(alert).getMessage().toString());
        assertEquals(Collections.singletonList("purchaseProductFailed(coins_small, , 0)"), calls);
    }

    @Test
    public void deliveredPurchaseWithMissingOrWrongSignatureIsRefused() throws Exception {
        // The game's key is one pair, while the purchases below carry either no signature or one
        // from another pair.
        ShadowLDJniHelper.settings.setProperty("getGooglePlayIABBase64Key", publicKey(keyPair()));
        queryCoinsSmall();
        assertDeliveredPurchaseRefused(purchase("coins_small", null));
        assertDeliveredPurchaseRefused(purchase("coins_small", keyPair()));
    }

    @Test
    public void deliveredPurchaseIsRefusedWhileGameGivesNoKey() throws Exception {
        queryCoinsSmall();
        // With no key from the game, even a properly signed purchase is refused.
        assertDeliveredPurchaseRefused(purchase("coins_small", keyPair()));
    }

    @Test
    public void verifiedConsumableIsConsumedAndReported() throws Exception {
        // Unsigned is enough here, because processPurchases is told the purchase is verified.
        processOwnedAsVerified(purchase("coins_small", null));
        assertEquals(Collections.singletonList("didPurchaseProduct(coins_small, GPA.coins_small, 0)"), calls);
        // The init gives "0 coins_small" and "0"; the re-query gives two empty updates, showing
        // the coins were consumed.
        assertEquals(Arrays.asList("0 coins_small", "0", "0", "0"), updates);
    }

    @Test
    public void consumableWhoseConsumeFailsIsReportedWhenRetrySucceeds() throws Exception {
        KeyPair keys = keyPair();
        ShadowLDJniHelper.settings.setProperty("getGooglePlayIABBase64Key", publicKey(keys));
        queryCoinsSmall();
        // The failed consume holds back the report and shows an alert; pressing its positive
        // button retries the consume.
        BillingClient.failNextConsume();
        BillingClient.setPurchaseToDeliver(purchase("coins_small", keys));
        LDJniHelper.purchaseProduct("coins_small");
        idle();
        // Nothing reaches the game while the consume has failed.
        assertEquals(Collections.emptyList(), calls);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Taken after the click, so this is the waiting screen of the retry.
        Dialog waitingScreen = ShadowDialog.getLatestDialog();
        idle();
        assertFalse(waitingScreen.isShowing());
        assertEquals(Collections.singletonList("didPurchaseProduct(coins_small, GPA.coins_small, 0)"), calls);
    }

    @Test
    public void verifiedNonConsumableIsAcknowledgedAndReported() throws Exception {
        processOwnedAsVerified(purchase("remove_ads", null));
        assertEquals(Collections.singletonList("didPurchaseProduct(remove_ads, GPA.remove_ads, 0)"), calls);
        // The re-query sees remove_ads again, now acknowledged, because a non-consumable stays
        // owned.
        assertEquals(Arrays.asList("0 remove_ads", "0", "0 remove_ads(acknowledged)", "0"), updates);
    }

    @Test
    public void signatureVerifierRefusesMissingOrMalformedInput() throws Exception {
        String key = publicKey(keyPair());
        assertFalse(SignatureVerifier.verify(null, "data", "c2ln"));
        assertFalse(SignatureVerifier.verify("", "data", "c2ln"));
        assertFalse(SignatureVerifier.verify(key, null, "c2ln"));
        assertFalse(SignatureVerifier.verify(key, "", "c2ln"));
        assertFalse(SignatureVerifier.verify(key, "data", null));
        assertFalse(SignatureVerifier.verify(key, "data", ""));
        assertFalse(SignatureVerifier.verify("not base64!", "data", "c2ln"));
        // Valid base64, but not an X.509 key.
        assertFalse(SignatureVerifier.verify("AAAA", "data", "c2ln"));
        assertFalse(SignatureVerifier.verify(key, "data", "not base64!"));
        // The key is valid, but the signature bytes do not match.
        assertFalse(SignatureVerifier.verify(key, "data", "c2ln"));
    }

    @Test
    public void signatureVerifierRefusesSignatureOfAnotherKey() throws Exception {
        assertFalse(SignatureVerifier.verify(publicKey(keyPair()), "data", sign(keyPair(), "data")));
    }

    @Test
    public void executeWhenConnectedQueuesWhileConnectingAndRunsInOrder() {
        List<String> ran = new ArrayList<>();
        LDJniHelper.initIAP();
        // Issued right after initIAP, while the connection is still starting, so both calls are
        // queued.
        BillingManager.getInstance().executeWhenConnected(() -> ran.add("first"), null);
        BillingManager.getInstance().executeWhenConnected(() -> ran.add("second"), null);
        assertEquals(Collections.emptyList(), ran);
        idle();
        // Queued calls run in issue order once setup succeeds.
        assertEquals(Arrays.asList("first", "second"), ran);
    }

    @Test
    public void executeWhenConnectedRunsAtOnceWhenConnected() {
        List<String> ran = new ArrayList<>();
        LDJniHelper.initIAP();
        idle();
        BillingManager.getInstance().executeWhenConnected(() -> ran.add("now"), null);
        // Once connected, the callback runs inside the call, without idle.
        assertEquals(Collections.singletonList("now"), ran);
    }
}
