/*
 * Enumerates two ways translations of incoming messages are revealed while reading, each with a
 * stored id plus a Chinese title and description for display; Companion.fromId looks a saved id up
 * among the cached entries in declaration order.
 */
package com.daltetix.qipao.model;

import java.util.Iterator;

import kotlin.enums.EnumEntriesKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.enums.EnumEntries;
import kotlin.jvm.internal.Intrinsics;

public enum ReadingTriggerMode {

    STATIC_FREEZE_ZERO_DRIFT("static_freeze", "摇一摇 / 点触 0秒静止定格（0飘移推荐）", "滑动与切页时 0 贴片原装丝滑；后台静默预译，摇一摇或点一下 0s 定格看中文，手指一滑立即散开"),
    AUTO_AFTER_SETTLE("auto_settle", "进单聊停稳后自动浮现", "仅在单聊窗口画面彻底静止 0.65s 后自动浮现中文，切页与滑动途中强制隐藏防乱飘");

    /**
     * Built once from values() and shared by getEntries and fromId.
     */
    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
    public static final Companion Companion = new Companion(null);

    /**
     * The persisted key; "auto_settle" resolves to AUTO_AFTER_SETTLE, while a renamed or unknown
     * id lands on the fallback.
     */
    private final String id;
    private final String title;
    private final String desc;

    ReadingTriggerMode(String id, String title, String desc) {
        this.id = id;
        this.title = title;
        this.desc = desc;
    }

    public static ReadingTriggerMode fromId(String id) {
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

        // Unknown ids fall back to STATIC_FREEZE_ZERO_DRIFT.
        public final ReadingTriggerMode fromId(String id) {
            Iterator iterator = ReadingTriggerMode.getEntries().iterator();
            Object candidate;
            while (iterator.hasNext()) {
                candidate = iterator.next();
                ReadingTriggerMode mode = (ReadingTriggerMode) candidate;
                if (Intrinsics.areEqual(mode.getId(), id)) {
                    return mode;
                }
            }
            return ReadingTriggerMode.STATIC_FREEZE_ZERO_DRIFT;
        }
    }

}
