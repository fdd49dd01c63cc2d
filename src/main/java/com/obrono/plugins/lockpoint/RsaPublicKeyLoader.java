/*
 * Builds an RSA PublicKey from a Base64-encoded X.509 key literal embedded in the code. Any
 * exception during decoding or key generation makes it return null, so callers must handle a null
 * key.
 */
package com.obrono.plugins.lockpoint;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.LoggerFactory;

public class RsaPublicKeyLoader {
    static {
        LoggerFactory.getLogger(RsaPublicKeyLoader.class);
    }

    public static PublicKey loadPublicKey() {
        try {
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decodeBase64("MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDf/ESZ23JT9q2Ms2tTuLOQDqUET8vGqbkVJ0LkmQRpOxksl5Z+TsNqvz9spWEN3kBqDQoMTXJioiKjz0oWENOsHZ7gJYPKQZIo3WZdwZ7alK+gkqiKMUv5dhfM2sN5e9iK4t9M5tK1aaA67ReQR39VeA3rGNBrJHbmZlVsWg3l7wIDAQAB".getBytes("ASCII"))));
        } catch (Exception e) {
            return null;
        }
    }
}
