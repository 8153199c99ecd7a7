/*
 * Enumerates four on-screen control styles, from a top capsule to no floating control at all, each
 * with a stored id and a Chinese title and description; Companion.fromId maps a saved id back to a
 * style by scanning the cached entries.
 */
package com.daltetix.qipao.model;

import java.util.Iterator;

import kotlin.enums.EnumEntriesKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.enums.EnumEntries;
import kotlin.jvm.internal.Intrinsics;

public enum OverlayControlStyle {

    TOP_DYNAMIC_CAPSULE("top_capsule", "顶栏灵动微胶囊", "悬浮于聊天顶栏下方右侧安全区，0%返回误触；右端「›」可折叠防挡字，支持全纵向拖至输入框上方"),
    SIDE_NO_SWIPE_BAR("side_no_swipe", "侧边免横划窄条", "贴附屏幕侧边，禁用水平短划，仅响应轻点秒译、上下滑与按住 0.25s 拖出准星"),
    CLASSIC_FLOATING_ORB("classic_orb", "经典自由悬浮球", "可视化矢量放大镜圆球，轻点秒译/撤回，按住往里拖动指哪精翻哪"),
    PURE_SHAKE_STEALTH("pure_shake", "纯摇一摇零悬浮窗", "日常屏幕 0 按钮 0 遮挡：摇一摇 0 秒定格全屏中文或秒译草稿，摇后自动浮现 4.5s 精翻快捷微条");

    /**
     * Filled once at class load from values(); getEntries returns this same list each time.
     */
    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
    public static final Companion Companion = new Companion(null);

    /**
     * Compared by fromId against the saved id, so "side_no_swipe" yields SIDE_NO_SWIPE_BAR while
     * an unrecognized string yields the default.
     */
    private final String id;
    private final String title;
    private final String desc;

    OverlayControlStyle(String id, String title, String desc) {
        this.id = id;
        this.title = title;
        this.desc = desc;
    }

    public static OverlayControlStyle fromId(String id) {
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

        // Unknown ids fall back to TOP_DYNAMIC_CAPSULE.
        public final OverlayControlStyle fromId(String id) {
            Iterator iterator = OverlayControlStyle.getEntries().iterator();
            Object candidate;
            while (iterator.hasNext()) {
                candidate = iterator.next();
                OverlayControlStyle style = (OverlayControlStyle) candidate;
                if (Intrinsics.areEqual(style.getId(), id)) {
                    return style;
                }
            }
            return OverlayControlStyle.TOP_DYNAMIC_CAPSULE;
        }
    }

}
