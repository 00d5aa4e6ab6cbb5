package app.webview;

import androidx.savedstate.Recreator;

// savedstate's SavedStateRegistryController attaches its own Recreator.
/*
import state.SavedStateOwner;
import state.StateRegistry;
*/

public final class StateRestarter {
    public Object owner;
    public Object registry;
    public boolean attached;

    // savedstate's SavedStateRegistryController attaches its own Recreator.
    /*
    public StateRestarter(SavedStateOwner owner) {
        this.owner = owner;
        this.registry = new StateRegistry();
    }
    */

    public void writeState(WireBuffer writer) {
        writer.writeBytes((byte[]) owner);
        writer.writeBool(attached);
        writer.writeString((String) registry);
    }

    /**
     * Must run while the owner's lifecycle is still INITIALIZED, and only once per registry;
     * either violation throws IllegalStateException.
     */
    /*
    public void attach() {
        Object objOwner = owner;
        androidx.lifecycle.r_2 owner = (androidx.lifecycle.r_2) objOwner;
        androidx.lifecycle.t_2 life = owner.d();
        if (life.c != androidx.lifecycle.m_2.INITIALIZED) {
            throw new IllegalStateException(
                    "Restarter must be created only during owner's initialization stage");
        } else {
            // The Recreator observer is added before the registry's observer, so it is registered
            // first.
            life.a(new Recreator((SavedStateOwner) objOwner));
            StateRegistry reg = (StateRegistry) registry;
            if (reg.attached) {
                throw new IllegalStateException("SavedStateRegistry was already attached.");
            } else {
                life.a(
                        new androidx.activity.c_2(
                                2,
                                reg));
                // Both flags are set only after the observer is added, so a throw above leaves
                // them false.
                reg.attached = true;
                attached = true;
            }
        }
    }
    */

    public StateRestarter() {}
}
