/* Stand-in for the node runtime's key manager (the host program is not here). */
package com.kabira.platform;

public class KeyManager<T> {
    public KeyQuery<T> createKeyQuery(Class<T> type, String keyName) {
        return new KeyQuery<>(type);
    }
}
