// Stand-in for the Stanford Android Library's SimpleDialog: only the members that chessvis calls.
package stanford.androidlib;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;

public final class SimpleDialog {
    /** Told when an alert's OK button closes it. */
    public interface DialogListener {
        void onAlertDialogClose(AlertDialog dialog);
    }

    private final Context context;
    private final DialogListener listener;

    private SimpleDialog(Context context) {
        this.context = context;
        this.listener = (DialogListener) context;
    }

    public static SimpleDialog with(Context context) {
        if (!(context instanceof DialogListener))
            throw new IllegalArgumentException("context must implement SimpleDialog.DialogListener");
        return new SimpleDialog(context);
    }

    public AlertDialog showAlertDialog(String message) {
        final AlertDialog[] dialog = new AlertDialog[1];
        dialog[0] = new AlertDialog.Builder(context)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, (d, which) -> listener.onAlertDialogClose(dialog[0]))
                .create();
        dialog[0].show();
        return dialog[0];
    }

    public SimpleProgressDialog showProgressDialog(String message, int max) {
        SimpleProgressDialog dialog = new SimpleProgressDialog(context);
        dialog.setMessage(message);
        dialog.setCancelable(false);
        if (max > 0) {
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialog.setMax(max);
        } else {
            dialog.setIndeterminate(true);
        }
        dialog.show();
        return dialog;
    }
}
