package app.webview;

import android.content.DialogInterface;

import support.CancelCallback;

public final class CancelListener implements DialogInterface.OnCancelListener {
    public final CancelCallback callback;
    public final DialogState owner;

    public CancelListener(final DialogState owner, final CancelCallback callback) {
        this.owner = owner;
        this.callback = callback;
    }

    @Override
    public final void onCancel(final DialogInterface dialogInterface) {
        // Cancelling the dialog replies with the owner's end id.
        AppContext.replyOnce(this.callback, this.owner, this.owner.end);
    }
}
