/*
 * Wraps a search hit as a callable that opens it through Nav.openFromSearch.
 */
package com.solvevel.shared.ui

internal class OpenSearchHit(
    private val hit: SearchHit,
) : () -> Unit {
    override fun invoke() {
        Nav.openFromSearch(hit.platformId, hit.tokenDomain, hit.accountId)
    }
}
