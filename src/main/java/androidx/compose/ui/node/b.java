/*
 * Keeps one MarkerNode built once at class load with its mask set to -1, and a function that
 * grades how a current NodeElement relates to an applied one.
 */
package androidx.compose.ui.node;

import unnamed.ElementTypes;
import unnamed.MarkerNode;
import unnamed.NodeElement;
import unnamed.RuntimeChecks;

public abstract class b {

    public static final MarkerNode a;

    static {
        MarkerNode node = new MarkerNode();
        node.mask = -1;
        a = node;
    }

    // 2 when both elements are equal, 1 when they are compatible, 0 otherwise.
    public static final int a(NodeElement current, NodeElement applied) {
        if (RuntimeChecks.areEqual(current, applied)) {
            return 0x2;
        }
        if (ElementTypes.areCompatible(current, applied)) {
            return 0x1;
        }
        // A ForceUpdateElement whose field a is compatible with the applied element also scores 1,
        // though it never scores 2 through this path.
        return ((current instanceof ForceUpdateElement) && ElementTypes.areCompatible(((ForceUpdateElement) current).a, applied)) ? 0x1 : 0x0;
    }

}
