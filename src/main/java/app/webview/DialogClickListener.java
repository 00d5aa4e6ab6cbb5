/*
 * Dialog click listener that forwards each click's dialog and button index to a DialogClickAction.
 * That action replies with its own stored index, not the index received here.
 */
package app.webview;

import android.content.DialogInterface;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final DialogClickAction target;
    public DialogClickListener(DialogClickAction dialogClickAction, int kind) {
        this.kind = kind;
        this.target = dialogClickAction;
    }
    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        // Kind 0, kind 1 and every other value make the same call, so kind does not change what a
        // click does.
        switch (this.kind) {
            case 0:
                this.target.invoke(dialogInterface, which);
                break;
            case 1:
                this.target.invoke(dialogInterface, which);
                break;
            default:
                this.target.invoke(dialogInterface, which);
                break;
        }
    }
}
