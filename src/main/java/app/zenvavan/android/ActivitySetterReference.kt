/*
 * Makes a bound MainActivity reference callable with one argument: invoke casts the receiver, then
 * calls setEnabled when classId is 8 and setLanguage for any other classId, always returning Unit.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.zenvavan.android

import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound one-argument references to the activity; [classId] 8 is setEnabled, otherwise setLanguage. */
class ActivitySetterReference(
    arity: Int,
    receiver: Any?,
    owner: Class<*>,
    name: String,
    signature: String,
    flags: Int,
    extra: Int,
    @JvmField val classId: Int,
) : FunctionReferenceImpl(arity, receiver, owner, name, signature, flags), Function1<Any?, Any?> {
    override fun invoke(arg: Any?): Any? {
        val activity = receiver as MainActivity
        // The argument must be a Boolean for classId 8 and a String otherwise, or the cast throws
        // ClassCastException.
        if (classId == 8) activity.setEnabled(arg as Boolean) else activity.setLanguage(arg as String)
        return Unit
    }
}
