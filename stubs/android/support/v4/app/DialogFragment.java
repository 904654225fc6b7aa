// Stand-in for the Android support library (support-v4) DialogFragment: its Host is a platform
// android.app.DialogFragment, which creates, shows and dismisses the dialog.
package android.support.v4.app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

public class DialogFragment extends Fragment {

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return mHost.platformCreateDialog(savedInstanceState);
    }

    public void onDismiss(DialogInterface dialog) {
        mHost.platformDismiss(dialog);
    }

    public Dialog getDialog() {
        return mHost.getDialog();
    }

    public void show(FragmentManager manager, String tag) {
        mHost.show(manager.mFm, tag);
    }
}
