/*
 * Suspending predicate that returns true whenever an account is present and false for null.
 */
package com.lanvovia.iptv.ui.home

import com.lanvovia.iptv.data.repo.Account

class ActiveSearchPlaylistKeyPredicate : suspend (Account?) -> Boolean {
    override suspend fun invoke(account: Account?): Boolean = account != null
}
