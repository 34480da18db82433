/*
 * Receives activity results that a host activity forwards to it.
 */
package bus.uiass;

import android.content.Intent;

/**
 * 由宿主Activity转交的onActivityResult
 */
public interface OnRootActivityResultListener
{
	public void onActivityResult(int requestCode, int resultCode, Intent data);
}
