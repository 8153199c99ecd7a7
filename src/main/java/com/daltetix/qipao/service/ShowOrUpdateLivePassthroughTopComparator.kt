/*
 * Orders items by bubble top edge, smallest first. Ties return zero and are left to the calling
 * sort.
 */
package com.daltetix.qipao.service

import java.util.Comparator

/** 按气泡顶部坐标从上到下排序 */
class ShowOrUpdateLivePassthroughTopComparator : Comparator<SnapshotTranslatedItem> {
    override fun compare(a: SnapshotTranslatedItem, b: SnapshotTranslatedItem): Int =
        compareValues(a.bubble.bounds.top, b.bubble.bounds.top)
}
