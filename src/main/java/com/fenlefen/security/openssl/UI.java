package com.fenlefen.security.openssl;

/**
 * Supplies the passphrase of a key when it is opened.
 */
public class UI {
}
