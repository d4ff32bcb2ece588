package app.ranking;

import java.nio.charset.StandardCharsets;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Holds the AES key and IV that the session token ("s") sent to every server is encrypted with.
 */
public class RankingTask {
    public SecretKeySpec key;
    public IvParameterSpec iv;

    public void initKeys() {
        key = new SecretKeySpec("chatblind-rankey".getBytes(StandardCharsets.US_ASCII), "AES");
        iv = new IvParameterSpec("chatblind-rankiv".getBytes(StandardCharsets.US_ASCII));
    }

    public static String bytesToHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return hex.toString();
    }
}
