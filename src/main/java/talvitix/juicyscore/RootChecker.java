/*
 * Answers whether the device is rooted: true when RootInfoCollector, with root apps included,
 * finds any sign at all.
 */
package talvitix.juicyscore;

import android.content.Context;

public class RootChecker {

    private final Context context;

    public RootChecker(Context context) {
        this.context = context;
    }

    /** Whether any sign of root RootInfoCollector looks for, root apps included, is found. */
    public boolean isRooted() {
        return !new RootInfoCollector().collect(context, true).isEmpty();
    }
}
