/*
 * Filters the drawer's language list as the user types. Only afterTextChanged does anything: it
 * saves the query on the controller and rebuilds the list through rebuildLanguageList with the
 * grid, clear button, search box and total language count.
 */
package com.daltetix.qipao.service

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

class LanguageSearchWatcher(
    private val controller: HalfScreenAiDrawerController,
    private val gridContainer: LinearLayout,
    private val clearBtn: TextView,
    private val searchBox: EditText,
    private val totalLangCount: Int,
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
    override fun afterTextChanged(s: Editable?) {
        // A null Editable becomes an empty query.
        controller.langSearchQuery = s?.toString().orEmpty()
        HalfScreenAiDrawerController.rebuildLanguageList(
            gridContainer,
            clearBtn,
            controller,
            searchBox,
            totalLangCount,
            controller.langSearchQuery,
        )
    }
}
