/*
 * A labeled multi-line text field for one record widget, with the widget's name on top and the
 * edit field below it. Any edit sets the change flag, while loading, clearing and resetChangeState
 * clear it, so after loading only the user's typing marks the field as changed. The field is
 * disabled when the widget cannot be edited, and getValue returns the current text.
 */
package bus.uiass;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import bus.ent.RecordValue;
import bus.ent.RecordWeiget;

public class TextAreaView extends RelativeLayout implements ValueWeiget{

	RecordPageView rootView;
	RecordWeiget mWeiget;
	EditText mTextArea;
	RecordValue mValue;
	boolean mIsChange;
	
	public TextAreaView(Context context,RecordPageView parent,RecordWeiget _weiget) {
		super(context);
		rootView = parent;
		mWeiget = _weiget;
		TextView lab = new TextView(getContext());
		lab.setText(_weiget.getName());
		// A fixed id lets the edit field be placed below the label.
		lab.setId(android.R.id.text1);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.addRule(ALIGN_PARENT_TOP, TRUE);
		params.addRule(ALIGN_PARENT_LEFT, TRUE);
		addView(lab,params);
		mTextArea = new EditText(getContext());
		mTextArea.setSingleLine(false);
		LayoutParams params1 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params1.addRule(BELOW, lab.getId());
		params1.addRule(ALIGN_PARENT_RIGHT, TRUE);
		params1.addRule(ALIGN_PARENT_BOTTOM, TRUE);
		// Keeps an empty area tall enough to tap into.
		mTextArea.setMinHeight(80);
		addView(mTextArea,params1);
		mTextArea.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) { }
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) { }
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Set by any edit, including text set in code, which is why the setters clear it
				// afterwards.
				mIsChange = true;
			}
		});
		mTextArea.setEnabled(mWeiget.canEdit());
	}


	public void setViewData(RecordValue value) {
		mValue = value;
		mTextArea.setText(value.getStringValue());
		// Cleared after setText, because setText itself fires onTextChanged and sets the flag.
		mIsChange = false;
	}

	
	public void resetViewData() {
		mTextArea.setText("");
		// Cleared after emptying for the same reason, so a cleared field does not count as
		// changed.
		mIsChange = false;
	}


	@Override
	public Object getValue() {
		// The current text, loaded or typed, as a String.
		return mTextArea.getText().toString();
	}


	@Override
	public boolean hasChange() {
		return mIsChange;
	}


	@Override
	public void resetChangeState() {
		mIsChange = false;
	}

}
