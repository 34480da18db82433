/*
 * Turns dialog cancellation into a result callback that reports 0; subclasses override onResult to
 * receive results.
 */
package bus.dialog;

import android.content.DialogInterface;

public class OnDialogResultListener implements DialogInterface.OnCancelListener {
	public void onResult(DialogInterface dialog, int resultId) {}

	@Override
	public void onCancel(DialogInterface dialog) {
		onResult(dialog, 0);
	}
}
