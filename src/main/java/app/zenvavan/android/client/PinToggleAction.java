/*
 * Zero-argument callback whose behaviour is chosen by classId at construction. Mode 0 forwards a
 * stored string and flag to a two-argument function; the other modes close a menu by clearing a
 * MutableState and then flip the pin state of a chat or conversation through ClientSync. The
 * receiver and argument fields change type by mode and are cast only when invoke runs.
 */
package app.zenvavan.android.client;

import androidx.compose.runtime.MutableState;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

/**
 * classId selects the action: 0 calls a Function2, 1 pins a Route.Chat, and any other value pins a
 * Conversation.
 */
public final class PinToggleAction implements Function0 {
    public final int classId;
    public final Object receiver;
    public final boolean flag;
    public final Object argument;

    /**
     * Mode 0: receiver holds the function and argument holds the string passed to it.
     */
    public PinToggleAction(String str, Function2 function, boolean z) {
        this.classId = 0;
        this.receiver = function;
        this.argument = str;
        this.flag = z;
    }

    @Override
    public final Object invoke() {
        switch (this.classId) {
            case 0:
                ((Function2) this.receiver).invoke((String) this.argument, Boolean.valueOf(this.flag));
                return Unit.INSTANCE;
            case 1:
                ((MutableState) this.argument).setValue(Boolean.FALSE);
                // Passes the inverse of the current state: flag true, meaning pinned, becomes
                // pin(address, false).
                ClientSync.INSTANCE.pin(((Route.Chat) this.receiver).getAddress(), !this.flag);
                return Unit.INSTANCE;
            default:
                ((MutableState) this.argument).setValue(Boolean.FALSE);
                ClientSync.INSTANCE.pin(((Conversation) this.receiver).getAddress(), !this.flag);
                return Unit.INSTANCE;
        }
    }

    /**
     * classId 1 expects a Route.Chat receiver and any other value a Conversation; a mismatched
     * type only fails with ClassCastException when invoke runs.
     */
    public PinToggleAction(Object chat, boolean pinned, MutableState menu, int classId) {
        this.classId = classId;
        this.receiver = chat;
        this.flag = pinned;
        this.argument = menu;
    }
}
