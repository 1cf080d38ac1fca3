package com.ZenbeRa.Bowling;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks a purchase's data against its signature using the app's public key.
 */
public class Security
{
    private Security() {}

    public static boolean verifyPurchase(String signedData, String signature, String base64PublicKey)
    {
        // An empty key or empty signature rejects every purchase rather than skipping the check.
        if (base64PublicKey == null || base64PublicKey.isEmpty()
                || signature == null || signature.isEmpty() || signedData == null)
        {
            return false;
        }
        try
        {
            // The key is a base64 X.509 RSA public key. The signed data, encoded as UTF-8, is
            // checked against the base64 SHA1withRSA signature. Bad base64 throws
            // IllegalArgumentException and bad key bytes throw GeneralSecurityException; both give
            // false.
            byte[] keyBytes = Base64.decode(base64PublicKey, Base64.DEFAULT);
            PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(publicKey);
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        }
        catch (GeneralSecurityException | IllegalArgumentException e)
        {
            return false;
        }
    }
}
