/*
 * Enumerates the two ways outgoing draft text gets translated, each with an id for storage plus a
 * Chinese title and description for display; Companion.fromId restores a constant from a saved id
 * by a linear scan over the cached entries.
 */
package com.daltetix.qipao.model;

import java.util.Iterator;

import kotlin.enums.EnumEntriesKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.enums.EnumEntries;
import kotlin.jvm.internal.Intrinsics;

public enum OutgoingTriggerMode {

    MANUAL_AND_DOUBLE_PERIOD("manual", "摇一摇 / 点触 / 敲「。。」秒译（零打断推荐）", "打字多慢都不抢翻；写完摇一摇、轻点悬浮控件或句尾敲两个句号即 0 秒变外语预览"),
    AUTO_PAUSE("auto_pause", "打字停顿自动变外语", "停止输入达设定秒数后自动将中文替换为外语（逗号等未完句自动智能顺延）");

    /**
     * Created once from values(), so iteration order in fromId follows declaration order.
     */
    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
    public static final Companion Companion = new Companion(null);

    /**
     * Stored form matched by fromId; "manual" and "auto_pause" must stay stable or saved settings
     * revert to the fallback.
     */
    private final String id;
    private final String title;
    private final String desc;

    OutgoingTriggerMode(String id, String title, String desc) {
        this.id = id;
        this.title = title;
        this.desc = desc;
    }

    public static OutgoingTriggerMode fromId(String id) {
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

    public final String getDesc() {
        return this.desc;
    }

    public static final class Companion {

        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        // Unknown ids fall back to MANUAL_AND_DOUBLE_PERIOD.
        public final OutgoingTriggerMode fromId(String id) {
            Iterator iterator = OutgoingTriggerMode.getEntries().iterator();
            Object candidate;
            while (iterator.hasNext()) {
                candidate = iterator.next();
                OutgoingTriggerMode mode = (OutgoingTriggerMode) candidate;
                if (Intrinsics.areEqual(mode.getId(), id)) {
                    return mode;
                }
            }
            return OutgoingTriggerMode.MANUAL_AND_DOUBLE_PERIOD;
        }
    }

}
