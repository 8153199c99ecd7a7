/*
 * Enumerates three shake detection presets, each with a stored id, a Chinese label, a threshold
 * and a required reversal count; Companion.fromId maps a saved id back to a preset by scanning the
 * cached entries.
 */
package com.daltetix.qipao.model;

import java.util.Iterator;

import kotlin.enums.EnumEntriesKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.enums.EnumEntries;
import kotlin.jvm.internal.Intrinsics;

public enum ShakeSensitivity {

    LIGHT("light", "轻巧灵敏", 10.2f, 2),
    STANDARD("standard", "标准防误触", 13.6f, 2),
    FIRM("firm", "用力稳重", 17.8f, 3);

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
    public static final Companion Companion = new Companion(null);

    private final String id;
    private final String label;
    /**
     * Rises from LIGHT 10.2 through STANDARD 13.6 to FIRM 17.8, so each step up raises the value
     * by 3.4, then by 4.2.
     */
    private final float thresholdMps2;
    /**
     * LIGHT and STANDARD both ask for 2 while FIRM asks for 3, so FIRM differs in count as well as
     * in threshold.
     */
    private final int requiredReversals;

    ShakeSensitivity(String id, String label, float thresholdMps2, int requiredReversals) {
        this.id = id;
        this.label = label;
        this.thresholdMps2 = thresholdMps2;
        this.requiredReversals = requiredReversals;
    }

    public static ShakeSensitivity fromId(String id) {
        return Companion.fromId(id);
    }

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }

    public final float getThresholdMps2() {
        return this.thresholdMps2;
    }

    public final int getRequiredReversals() {
        return this.requiredReversals;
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
        public final ShakeSensitivity fromId(String id) {
            Iterator iterator = ShakeSensitivity.getEntries().iterator();
            Object candidate;
            while (iterator.hasNext()) {
                candidate = iterator.next();
                ShakeSensitivity sensitivity = (ShakeSensitivity) candidate;
                if (Intrinsics.areEqual(sensitivity.getId(), id)) {
                    return sensitivity;
                }
            }
            return ShakeSensitivity.STANDARD;
        }
    }

}
