/*
 * Contract RecordPageView uses for every field widget: fill, clear, read, track changes.
 */
package bus.uiass;

import bus.ent.RecordValue;

public interface ValueWeiget
{
	public void setViewData(RecordValue value);
	public void resetViewData();
	public Object getValue();
	public boolean hasChange();
	public void resetChangeState();
}
