// Stand-in for the veltefen ID-reading SDK's native reader library (EIDReadCardJNI): not served by any registry; only
// the members EcReader calls. Its SM4 is done with bouncycastle's SM4Engine (ECB, PKCS#7 padding) in place of the
// native code.
package com.veltefen.jni;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.encoders.Hex;

import java.util.Arrays;
import java.util.Locale;

public class EIDReadCardJNI {
    private static final EIDReadCardJNI INSTANCE = new EIDReadCardJNI();
    /** The session key: the last key given to encryptJNI with mode 1. */
    private volatile byte[] sessionKey;

    public static EIDReadCardJNI getInstance() {
        return INSTANCE;
    }

    /** SM4-encrypts the hex data; mode 1 takes key (32 hex characters) as the session key, mode 0 keeps the one set. Returns hex. */
    public String encryptJNI(String hex, int mode, String key) {
        if (mode == 1) sessionKey = Hex.decode(key);
        try {
            return Hex.toHexString(sm4(true, Hex.decode(hex), sessionKey)).toUpperCase(Locale.ROOT);
        } catch (InvalidCipherTextException e) {
            throw new IllegalStateException(e);
        }
    }

    /** SM4-decrypts hex cipher text with the session key (mode 0); empty when it is not cipher text under that key. */
    public byte[] SM4DecryptJNI(String hex, int mode) {
        try {
            return sm4(false, Hex.decode(hex), sessionKey);
        } catch (RuntimeException | InvalidCipherTextException e) {
            return new byte[0];
        }
    }

    private static byte[] sm4(boolean encrypt, byte[] in, byte[] key) throws InvalidCipherTextException {
        PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new SM4Engine(), new PKCS7Padding());
        cipher.init(encrypt, new KeyParameter(key));
        byte[] out = new byte[cipher.getOutputSize(in.length)];
        int n = cipher.processBytes(in, 0, in.length, out, 0);
        n += cipher.doFinal(out, n);
        return Arrays.copyOf(out, n);
    }
}
