/*
 * Holds a fixed kind and a mutable item list, which stays null until assigned.
 */
package actions;

import java.util.List;

/** The selection menu that Host 0x4D asks for: the action keys of its items, in order. */
public final class AccessibilityHost {
    public final int kind;
    public List<String> items;

    public AccessibilityHost(int kind) {
        this.kind = kind;
    }
}
