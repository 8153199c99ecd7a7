/*
 * Compares the top edges of the two bubbles, so the smaller top sorts first. Equal tops return
 * zero.
 */
package com.daltetix.qipao.service

import java.util.Comparator

/** 按气泡顶部坐标从上到下排序 */
class UpdateFullSnapshotItemsTopComparator : Comparator<SnapshotTranslatedItem> {
    override fun compare(a: SnapshotTranslatedItem, b: SnapshotTranslatedItem): Int =
        compareValues(a.bubble.bounds.top, b.bubble.bounds.top)
}
