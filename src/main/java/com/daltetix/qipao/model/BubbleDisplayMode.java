/*
 * Enumerates the two styles for showing translated text in chat bubbles, each with a short id for
 * storage and a Chinese title and subtitle for display; Companion.fromId maps a saved id back to a
 * constant by scanning the cached entries in declaration order.
 */
package com.daltetix.qipao.model;

import java.util.Iterator;

import kotlin.enums.EnumEntriesKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.enums.EnumEntries;
import kotlin.jvm.internal.Intrinsics;

public enum BubbleDisplayMode {

    IN_PLACE_CARD("in_place", "原生深墨无痕字", "100% 原装气泡底色（纯白/原装绿）配原生深炭黑字，与原生消息浑然一体"),
    BOTTOM_SUBTITLE("subtitle", "醒目翡翠区分字", "保持 100% 原装气泡底色零补丁感，译文采用深翡翠绿字色以便一眼区分译文");

    /**
     * Built once from values(), so every getEntries call hands back this same list.
     */
    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
    public static final Companion Companion = new Companion(null);

    /**
     * The key fromId matches on; renaming one makes previously saved values resolve to the
     * fallback.
     */
    private final String id;
    private final String title;
    private final String subtitle;

    BubbleDisplayMode(String id, String title, String subtitle) {
        this.id = id;
        this.title = title;
        this.subtitle = subtitle;
    }

    public static BubbleDisplayMode fromId(String id) {
        return Companion.fromId(id);
    }

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }

    public final String getId() {
        return this.id;
    }

    public final String getTitle() {
        return this.title;
    }

    public final String getSubtitle() {
        return this.subtitle;
    }

    public static final class Companion {

        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        // Unknown ids fall back to IN_PLACE_CARD.
        public final BubbleDisplayMode fromId(String id) {
            Iterator iterator = BubbleDisplayMode.getEntries().iterator();
            Object candidate;
            while (iterator.hasNext()) {
                candidate = iterator.next();
                BubbleDisplayMode mode = (BubbleDisplayMode) candidate;
                if (Intrinsics.areEqual(mode.getId(), id)) {
                    return mode;
                }
            }
            return BubbleDisplayMode.IN_PLACE_CARD;
        }
    }

}
