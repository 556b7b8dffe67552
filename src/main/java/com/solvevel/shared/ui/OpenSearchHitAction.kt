/*
 * Wraps a search hit as a no-argument callback that opens it through Nav.openFromSearch with the
 * hit's platformId, tokenDomain and accountId.
 */
package com.solvevel.shared.ui

private class OpenSearchHitAction(private val hit: SearchHit) : () -> Unit {
    override fun invoke() {
        Nav.openFromSearch(hit.platformId, hit.tokenDomain, hit.accountId)
    }
}
