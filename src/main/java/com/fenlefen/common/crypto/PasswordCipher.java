package com.fenlefen.common.crypto;

import java.security.GeneralSecurityException;

/**
 * Decrypts the store's encrypted values. The store is kept without a passphrase, so its encrypted
 * fields hold the value's bytes as they are (base64 in the file), and decrypting returns them.
 */
public class PasswordCipher {
  public byte[] decrypt(byte[] data) throws GeneralSecurityException {
    return data == null ? null : data.clone();
  }
}
