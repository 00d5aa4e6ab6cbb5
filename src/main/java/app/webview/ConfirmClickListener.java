package app.webview;

import android.content.DialogInterface;

import util.CancelCallback;

public final class ConfirmClickListener implements DialogInterface.OnClickListener {
    public final CancelCallback callback;
    public final MessageHeader owner;
    public ConfirmClickListener(MessageHeader messageHeader, CancelCallback cancelCallback) {
        this.callback = cancelCallback;
        this.owner = messageHeader;
    }

    /**
     * Here the reply carries the clicked button index, whereas DialogClickAction sends a value
     * fixed at construction.
     */
    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        NativeBridge.replyOnce(this.callback, this.owner, which);
    }
}
