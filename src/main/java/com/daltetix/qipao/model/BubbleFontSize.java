/*
 * Enumerates three text size presets, each with a stored id, a Chinese label and a scale factor;
 * Companion.fromId turns a saved id back into a preset by walking the cached entry list in order.
 */
package com.daltetix.qipao.model;

import java.util.Iterator;

import kotlin.enums.EnumEntriesKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.enums.EnumEntries;
import kotlin.jvm.internal.Intrinsics;

public enum BubbleFontSize {

    COMPACT("compact", "紧凑小字", 0.9f),
    STANDARD("standard", "标准适中", 1.0f),
    LARGE_EYE_CARE("large", "大字护眼", 1.15f);

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
    public static final Companion Companion = new Companion(null);

    /**
     * Matched by fromId; changing one makes earlier saved choices fall back.
     */
    private final String id;
    private final String label;
    /**
     * Relative to STANDARD's 1.0, COMPACT's 0.9 is 10% smaller and LARGE_EYE_CARE's 1.15 is 15%
     * larger, so a base of 20 becomes 18 or 23.
     */
    private final float scale;

    BubbleFontSize(String id, String label, float scale) {
        this.id = id;
        this.label = label;
        this.scale = scale;
    }

    public static BubbleFontSize fromId(String id) {
        return Companion.fromId(id);
    }

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }

    public final float getScale() {
        return this.scale;
    }

    public final String getId() {
        return this.id;
    }

    public final String getLabel() {
        return this.label;
    }

    public static final class Companion {

        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        // Unknown ids fall back to STANDARD.
        public final BubbleFontSize fromId(String id) {
            Iterator iterator = BubbleFontSize.getEntries().iterator();
            Object candidate;
            while (iterator.hasNext()) {
                candidate = iterator.next();
                BubbleFontSize size = (BubbleFontSize) candidate;
                if (Intrinsics.areEqual(size.getId(), id)) {
                    return size;
                }
            }
            return BubbleFontSize.STANDARD;
        }
    }

}
