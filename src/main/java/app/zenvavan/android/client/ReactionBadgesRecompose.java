/*
 * Composer callback that re-runs the PhoneKey.ReactionBadges composable with a stored list and
 * modifier. When invoked it casts its first argument to the Composer, ignores the second, and
 * passes the changed flags derived from 1 on to the composable.
 */
package app.zenvavan.android.client;

import androidx.compose.runtime.AnchoredGroupPath;
import androidx.compose.runtime.Composer;
import androidx.compose.ui.Modifier;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class ReactionBadgesRecompose implements Function2 {
    public final int classId;
    public final List list;
    public final Modifier modifier;

    /**
     * The third int parameter is accepted but not stored or read.
     */
    public ReactionBadgesRecompose(List list, Modifier modifier, int unused, int classId) {
        this.classId = classId;
        this.list = list;
        this.modifier = modifier;
    }

    /**
     * obj must be a Composer or the cast throws; obj2 is never read.
     */
    @Override
    public final Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        switch (this.classId) {
            case 0:
                // updateChangedFlags(1) turns the constant 1 into the changed flags handed to
                // ReactionBadges.
                int updateChangedFlags = AnchoredGroupPath.updateChangedFlags(1);
                PhoneKey.ReactionBadges(this.list, this.modifier, composer, updateChangedFlags);
                break;
            default:
                int updateChangedFlags2 = AnchoredGroupPath.updateChangedFlags(1);
                PhoneKey.ReactionBadges(this.list, this.modifier, composer, updateChangedFlags2);
                break;
        }
        return Unit.INSTANCE;
    }
}
