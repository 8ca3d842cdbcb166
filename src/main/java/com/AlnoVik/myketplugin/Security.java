/*
 * Checks that purchase data was signed with the given key. The Base64 X.509 public key is decoded
 * into an RSA key, and the Base64 signature is checked with SHA1withRSA over the data bytes. The
 * caught checked exceptions are logged through Log directly, not through Logger, so they show even
 * when the bridge's log flag is off, and they become false or null instead of being thrown.
 */
package com.AlnoVik.myketplugin;

import android.text.TextUtils;
import android.util.Log;

import com.AlnoVik.myketplugin.util.Base64;
import com.AlnoVik.myketplugin.util.Base64DecoderException;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

public class Security {
    private static final String TAG = "Unity";

    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    public Security() {
    }

    /**
     * Returns false without touching the crypto classes when any of the three strings is null or
     * empty; otherwise the result rests on verify.
     */
    public static boolean verifyPurchase(String publicKey, String signedData, String signature) {
        if (!TextUtils.isEmpty(signedData) && !TextUtils.isEmpty(publicKey) && !TextUtils.isEmpty(signature)) {
            PublicKey key = generatePublicKey(publicKey);
            return verify(key, signedData, signature);
        } else {
            Log.e(TAG, "Purchase verification failed: missing data.");
            return false;
        }
    }

    /**
     * Returns null when the text is not valid Base64, the bytes are not an X.509 key, or RSA is
     * unavailable.
     */
    public static PublicKey generatePublicKey(String encodedPublicKey) {
        try {
            byte[] decodedKey = Base64.decode(encodedPublicKey);
            KeyFactory keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            Log.d(TAG, e.getMessage());
        } catch (InvalidKeySpecException e) {
            Log.d(TAG, e.getMessage());
        } catch (Base64DecoderException e) {
            Log.d(TAG, e.getMessage());
        }
        return null;
    }

    /**
     * The data is turned into bytes with the platform default charset, so it must match the
     * encoding the signer used; the result is true only when the decoded signature matches.
     */
    public static boolean verify(PublicKey publicKey, String signedData, String signature) {
        try {
            Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
            sig.initVerify(publicKey);
            sig.update(signedData.getBytes());
            if (!sig.verify(Base64.decode(signature))) {
                Log.e(TAG, "Signature verification failed.");
                return false;
            }
            return true;
        } catch (NoSuchAlgorithmException e) {
            Log.d(TAG, e.getMessage());
        } catch (InvalidKeyException e) {
            Log.d(TAG, e.getMessage());
        } catch (SignatureException e) {
            Log.d(TAG, e.getMessage());
        } catch (Base64DecoderException e) {
            Log.d(TAG, e.getMessage());
        }
        return false;
    }
}
