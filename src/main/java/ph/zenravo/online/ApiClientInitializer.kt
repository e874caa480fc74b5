/*
 * Supplies a new ApiClient each time this object is invoked as a function.
 */
package ph.zenravo.online

import ph.zenravo.online.net.ApiClient

internal object ApiClientInitializer : () -> ApiClient {
    override fun invoke() = ApiClient()
}
