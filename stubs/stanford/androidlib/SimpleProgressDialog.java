// Stand-in for the Stanford Android Library's SimpleProgressDialog: only the members that chessvis calls.
package stanford.androidlib;

import android.app.ProgressDialog;
import android.content.Context;

public class SimpleProgressDialog extends ProgressDialog {
    public SimpleProgressDialog(Context context) {
        super(context);
    }

    @Override
    public void setProgress(int value) {
        setProgress(value, true);
    }

    /** Sets the progress; when close is true and the progress reaches the maximum, dismisses. */
    public void setProgress(int value, boolean close) {
        super.setProgress(value);
        if (close && value >= getMax())
            dismiss();
    }
}
