/*
 * Lets one class stand in for four different chat-turn formatters wherever a Function1 is
 * expected. The index is fixed at construction and picks the formatter on every invoke call.
 */
package com.daltetix.qipao.network;

import com.daltetix.qipao.model.ChatContextTurn;

import kotlin.jvm.functions.Function1;

// Formats a chat turn for the API request selected by index.
public final class TurnDispatcher implements Function1 {
   public final int index;

   public TurnDispatcher(int index) {
      this.index = index;
   }

   @Override
   public final Object invoke(Object argument) {
      // The argument must be a ChatContextTurn; anything else fails this cast.
      ChatContextTurn turn = (ChatContextTurn) argument;
      switch (index) {
         case 0:
            return formatTurn(turn);
         case 1:
            return formatTurn(turn);
         case 2:
            return formatTurn(turn);
         // Every index other than 0, 1 or 2 lands here, including negative values.
         default:
            return formatRawTurn(turn);
      }
   }

   // "[我方销售]: text" or "[海外客户]: text", as the re-translate and sales-reply prompts write turns.
   static String formatTurn(ChatContextTurn turn) {
      return "[" + ("seller".equals(turn.getRole()) ? "我方销售" : "海外客户") + "]: " + turn.getText();
   }

   // "[role]: text", as the polish prompt writes turns.
   static String formatRawTurn(ChatContextTurn turn) {
      return "[" + turn.getRole() + "]: " + turn.getText();
   }
}
