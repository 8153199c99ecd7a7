/*
 * Uploads one protected term, then reloads the full term list from the local cache database and
 * clears the input field.
 */
package com.daltetix.qipao.ui

import androidx.compose.runtime.MutableState
import com.daltetix.qipao.model.ProtectedTermItem
import com.daltetix.qipao.network.QipaoApiClient
import com.daltetix.qipao.storage.TranslationCacheDb

internal suspend fun pushProtectedTerm(
    item: ProtectedTermItem,
    terms: MutableState<List<ProtectedTermItem>>,
    newTerm: MutableState<String>
) {
    QipaoApiClient.pushProtectedTermToCloud(item)
    terms.value = TranslationCacheDb.getInstance().getProtectedTerms()
    newTerm.value = ""
}
