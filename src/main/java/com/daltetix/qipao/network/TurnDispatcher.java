/*
 * Lets one class stand in for four different chat-turn formatters wherever an az function is
 * expected. The index is fixed at construction and picks the formatter on every invoke call.
 */
package com.daltetix.qipao.network;

import com.daltetix.qipao.model.ChatContextTurn;

import unnamed.az;

// Formats a chat turn for the API request selected by index.
public final class TurnDispatcher implements az {
   public final int index;

   public TurnDispatcher(int index) {
      this.index = index;
   }

   @Override
   public final Object invoke(Object p0) {
      // The argument must be a ChatContextTurn; anything else fails this cast.
      ChatContextTurn turn = (ChatContextTurn) p0;
      switch (index) {
         case 0:
            return QipaoApiClient$aiBatchContextualRetranslate$2.formatTurn(turn);
         case 1:
            return QipaoApiClient$aiContextualRetranslate$2.formatChatTurn(turn);
         case 2:
            return QipaoApiClient$generateAiSalesReplies$2.formatTurn(turn);
         // Every index other than 0, 1 or 2 lands here, including negative values.
         default:
            return QipaoApiClient$polishOutgoingDraft$2.formatTurn(turn);
      }
   }
}
