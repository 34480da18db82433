/*
 * Receives context menu selections that a host activity forwards to it.
 */
package bus.uiass;

import android.view.MenuItem;

/**
 * 由宿主Activity转交的上下文菜单选择
 */
public interface OnContextMenuSelectListener
{
	public boolean contextItemSelected(MenuItem item);
}
