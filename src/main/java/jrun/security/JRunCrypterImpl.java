package jrun.security;

import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * Encrypts the passwords of jrun-users.xml: password-based DES (PBEWithMD5AndDES) under the
 * server's own key, with a fixed salt, so one password always gives the same text; Base64.
 */
public class JRunCrypterImpl {
  private static final char[] KEY = "solberel.jrun-users".toCharArray();
  private static final byte[] SALT = {(byte) 0x4a, (byte) 0x52, (byte) 0x75, (byte) 0x6e,
      (byte) 0x33, (byte) 0x2e, (byte) 0x31, (byte) 0x21};
  /**
   * The iteration count of the key derivation. Changing KEY, SALT or COUNT changes every encrypted
   * text, so passwords already stored would no longer match.
   */
  private static final int COUNT = 20;

  public String encrypt(String text) throws Exception {
    String algorithm = "PBEWithMD5AndDES";
    Cipher cipher = Cipher.getInstance(algorithm);
    cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance(algorithm).generateSecret(new PBEKeySpec(KEY)),
        new PBEParameterSpec(SALT, COUNT));
    // The text is encoded as UTF-8 before encryption, and the cipher bytes are Base64 so they can
    // be written into the XML file.
    return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes("UTF-8")));
  }
}
