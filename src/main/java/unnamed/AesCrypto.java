/*
 * Turns strings into uppercase hex AES ciphertext and back, using a key derived from a secret
 * string. encrypt and decrypt wrap encryptString and decryptString, which chain deriveKey, the AES
 * step and the hex conversion. No state is held, so every call rebuilds the key and the Cipher.
 * Both directions convert between String and bytes with the platform default charset, so a round
 * trip depends on that charset being the same on both sides.
 */
package unnamed;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class AesCrypto {

    /**
     * The plaintext comes first and the secret second, the reverse of encryptString's order. Any
     * exception is printed and the method returns an empty string, so an empty result is how
     * failure shows here.
     */
    public static String encrypt(String decryptedString, String secret) {
        String encryptedString = "";

        try {
            encryptedString = encryptString(secret,decryptedString);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return encryptedString;
    }

    /**
     * Uses the same swapped argument order and failure handling as encrypt: a wrong secret or
     * malformed hex prints a stack trace and returns an empty string.
     */
    public static String decrypt(String encryptedString, String secret) {
        String decryptedString = "";
        try {
            decryptedString = decryptString(secret,encryptedString);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return decryptedString;
    }

    public static String encryptString(String seed, String cleartext) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Steps run in a fixed order: seed to key, cleartext bytes to ciphertext, ciphertext to
        // uppercase hex.
        return bytesToHex(encryptAes(deriveKey(seed.getBytes()), cleartext.getBytes()));
    }

    public static String decryptString(String seed, String encrypted) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Undoes encryptString: hex back to bytes, then decryption with the same derived key, then
        // bytes to String.
        return new String(decryptAes(deriveKey(seed.getBytes()), hexToBytes(encrypted)));
    }

    /** The 128-bit key is the start of the seed's SHA-256, the same on every Java and Android. */
    private static byte[] deriveKey(byte[] seed) throws NoSuchAlgorithmException, NoSuchProviderException {
        return Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(seed), 16);
    }

    private static byte[] encryptAes(byte[] raw, byte[] clear) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        // Mode 1 is Cipher.ENCRYPT_MODE; decryptAes passes 2, which is Cipher.DECRYPT_MODE.
        cipher.init(1, skeySpec);
        return cipher.doFinal(clear);
    }

    private static byte[] decryptAes(byte[] raw, byte[] encrypted) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(2, skeySpec);
        return cipher.doFinal(encrypted);
    }

    /**
     * Reads two characters per byte, so an odd-length string drops its last character, and a
     * non-hex pair throws NumberFormatException. Integer.valueOf gives 0 to 255 and byteValue
     * wraps anything above 127. For example, "FF" becomes -1 and "0A1F" becomes {10, 31}.
     */
    public static byte[] hexToBytes(String hex) {
        byte[] result = new byte[(hex.length() / 2)];
        for (int i = 0; i < result.length; i++) {
            result[i] = Integer.valueOf(hex.substring(i * 2, (i * 2) + 2), 16).byteValue();
        }
        return result;
    }

    public static String bytesToHex(byte[] data) {
        // Null input yields an empty string rather than an exception.
        if (data == null) {
            return "";
        }
        StringBuffer buf = new StringBuffer(data.length * 2);
        for (byte appendHexByte : data) {
            appendHexByte(buf, appendHexByte);
        }
        return buf.toString();
    }

    private static void appendHexByte(StringBuffer buf, byte b) {
        // Masking with 15 after the shift removes the sign extension of negative bytes. For -1
        // (0xFF), the shift gives -1, the mask gives 15, and the output is "F" twice. For 60
        // (0x3C) the output is "3C".
        buf.append("0123456789ABCDEF".charAt((b >> 4) & 15)).append("0123456789ABCDEF".charAt(b & 15));
    }

}
