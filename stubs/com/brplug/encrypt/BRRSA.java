// Stand-in for the maker's RSA helper, com.brplug.encrypt.BRRSA: decrypts with an RSA public key
// through javax.crypto (RSA/ECB/PKCS1Padding, 1024-bit key, 128-byte blocks).
package com.brplug.encrypt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

public class BRRSA {

    private static final int BLOCK_SIZE = 128;

    private final PublicKey publicKey;

    /**
     * @param publicKey Base64 of the X.509 encoded public key
     */
    public BRRSA(String publicKey) throws Exception {
        X509EncodedKeySpec spec = new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey));
        this.publicKey = KeyFactory.getInstance("RSA").generatePublic(spec);
    }

    /**
     * Decrypts Base64 text made with the matching private key, block by block, into UTF-8 text.
     */
    public String decryptByPublic(String data) throws Exception {
        byte[] bytes = Base64.getDecoder().decode(data);
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, publicKey);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int offset = 0; offset < bytes.length; offset += BLOCK_SIZE) {
            out.write(cipher.doFinal(bytes, offset, Math.min(BLOCK_SIZE, bytes.length - offset)));
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
