/*
 * Keeps one MarkerNode built once at class load with its mask set to -1, and a function that
 * grades how a current NodeElement relates to an applied one.
 */
package androidx.compose.ui.node;

import androidx.compose.ui.Actual_jvmKt;
import androidx.compose.ui.Modifier;
import kotlin.jvm.internal.Intrinsics;

public abstract class b {

    public static final Modifier.Node a;

    static {
        Modifier.Node node = new Modifier.Node() { };
        node.setAggregateChildKindSet$ui_release(-1);
        a = node;
    }

    // 2 when both elements are equal, 1 when they are compatible, 0 otherwise.
    public static final int a(Modifier.Element current, Modifier.Element applied) {
        if (Intrinsics.areEqual(current, applied)) {
            return 0x2;
        }
        if (Actual_jvmKt.areObjectsOfSameType(current, applied)) {
            return 0x1;
        }
        // compose-ui 1.7.6 has no ForceUpdateElement, so a third case does not arise.
        return 0x0;
    }

}
