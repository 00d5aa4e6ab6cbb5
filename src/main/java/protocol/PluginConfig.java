/*
 * Holds only the kind passed to its constructor; no other value is carried.
 */
package protocol;

/** The empty reply of an operation that answers with no fields. */
public final class PluginConfig {
    public final int kind;

    public PluginConfig(int kind) {
        this.kind = kind;
    }
}
