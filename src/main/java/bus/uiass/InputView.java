package bus.uiass;

import android.content.Context;

import bus.ent.RecordWeiget;

/**
 * Labelled single-line text widget: a TextAreaView on one line.
 */
public class InputView extends TextAreaView {

	public InputView(Context context,RecordPageView parent,RecordWeiget _weiget) {
		super(context, parent, _weiget);
		mTextArea.setSingleLine(true);
		mTextArea.setMinHeight(0);
	}
}
