/*
 * Sends the given text as improvement feedback, clearing the input on success and toasting either
 * outcome.
 */
package com.daltetix.qipao.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.daltetix.qipao.network.QipaoApiClient

internal suspend fun submitFeedbackAction(
  context: Context,
  clean: String,
  feedbackText: MutableState<String>,
  submittingFb: MutableState<Boolean>,
) {
  QipaoApiClient.submitSupportFeedback("improvement", clean).onSuccess {
    feedbackText.value = ""
    Toast.makeText(context, "已提交至研发团队，感谢反馈！", Toast.LENGTH_LONG).show()
  }.onFailure { e -> Toast.makeText(context, e.message ?: "提交繁忙，请联系在线客服", Toast.LENGTH_SHORT).show() }
  // Reset regardless of the result, while the text field keeps its content on failure.
  submittingFb.value = false
}
