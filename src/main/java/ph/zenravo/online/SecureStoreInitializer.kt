/*
 * Supplies a new SecureStore each time this object is invoked as a function.
 */
package ph.zenravo.online

import ph.zenravo.online.security.SecureStore

internal object SecureStoreInitializer : () -> SecureStore {
    override fun invoke() = SecureStore()
}
