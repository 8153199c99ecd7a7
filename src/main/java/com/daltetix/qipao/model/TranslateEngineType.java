/*
 * Lists the translation engines the app offers, each carrying a stable id, a display label and a
 * badge text. The companion's fromId turns a stored id back into a constant by scanning getEntries
 * in declaration order. A value saved through getId therefore round-trips through fromId to the
 * same constant.
 */
package com.daltetix.qipao.model;

import java.util.Iterator;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public enum TranslateEngineType {
   GOOGLE("google", "Google 神经秒译", "极速免费"),
   MICROSOFT("microsoft", "Microsoft 商务引擎", "免费稳定"),
   CLOUD_RELAY("relay", "星桥国内直连专线", "免跨境波动"),
   AI_CONTEXT("ai", "星桥 AI 外贸语境精翻", "VIP 高精度");

   private final String badge;
   private final String id;
   private final String label;
   /**
    * Built once from values(), so getEntries reflects declaration order, which is also the order
    * fromId searches.
    */
   private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());
   public static final Companion Companion = new Companion(null);

   /**
    * The id is the key that fromId matches against; label and badge are only returned as they were
    * given.
    */
   private TranslateEngineType(String id, String label, String badge) {
      this.id = id;
      this.label = label;
      this.badge = badge;
   }

   public final String getId() {
      return this.id;
   }

   public final String getLabel() {
      return this.label;
   }

   public final String getBadge() {
      return this.badge;
   }

   public static TranslateEngineType fromId(String id) {
      return Companion.fromId(id);
   }

   public static EnumEntries getEntries() {
      return entries;
   }

   public static final class Companion {
      private Companion() {
      }

      // Unknown ids fall back to GOOGLE.
      public final TranslateEngineType fromId(String id) {
         // Stays null unless a constant's id matches, and that null is what triggers the fallback
         // below.
         Object found = null;
         Iterator iterator = TranslateEngineType.getEntries().iterator();

         while(true) {
            if (iterator.hasNext()) {
               Object candidate = iterator.next();
               if (!Intrinsics.areEqual(((TranslateEngineType)candidate).getId(), id)) {
                  continue;
               }

               found = candidate;
               break;
            }

            // The outer loop never repeats: it exits once a match is stored or the iterator runs
            // out, so the first matching constant wins.
            break;
         }

         TranslateEngineType result = (TranslateEngineType)found;
         if (result == null) {
            result = TranslateEngineType.GOOGLE;
         }

         return result;
      }

      public Companion(DefaultConstructorMarker marker) {
         this();
      }
   }
}
