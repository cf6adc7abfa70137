/*
 * Answers whether a purchase's JSON was signed by the app's key. Every failure along the way
 * counts as a no, so callers only ever see true or false.
 */
package billing;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/**
 * Checks a purchase's signature as Google Play makes it: SHA1withRSA over the purchase JSON, with
 * the app's base64 X.509 RSA public key.
 */
class SignatureVerifier {

    /** False for a missing or empty argument, malformed base64 or key, or a non-matching signature. */
    static boolean verify(String base64PublicKey, String signedData, String signature) {
        // The empty checks come first, so these cases return false without reaching any decoding.
        if (isEmpty(base64PublicKey) || isEmpty(signedData) || isEmpty(signature)) {
            return false;
        }
        try {
            // Malformed base64 throws IllegalArgumentException, and a key that is not X.509 RSA
            // throws InvalidKeySpecException; the catch below turns both into false.
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(base64PublicKey)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // The bytes must match the signed JSON exactly, so any reformatting of the string
            // makes verify return false.
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.getDecoder().decode(signature));
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
