package bus.uiass;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import bus.ent.RecordValue;
import bus.ent.RecordWeiget;

/**
 * Labelled single-line text widget; any edit to the text marks it changed.
 */
public class InputView extends RelativeLayout implements ValueWeiget{

	RecordPageView rootView;
	RecordWeiget mWeiget;
	EditText mInput;
	RecordValue mValue;
	boolean mIsChange;
	
	public InputView(Context context,RecordPageView parent,RecordWeiget _weiget) {
		super(context);
		rootView = parent;
		mWeiget = _weiget;
		TextView lab = new TextView(getContext());
		lab.setText(_weiget.getName());
		lab.setId(android.R.id.text1);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.addRule(ALIGN_PARENT_TOP, -1);
		params.addRule(ALIGN_PARENT_LEFT, -1);
		addView(lab,params);
		mInput = new EditText(getContext());
		mInput.setSingleLine(true);
		LayoutParams params1 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params1.addRule(BELOW, lab.getId());
		params1.addRule(ALIGN_PARENT_RIGHT, -1);
		params1.addRule(ALIGN_PARENT_BOTTOM, -1);
		addView(mInput,params1);
		mInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) { }
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) { }
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				mIsChange = true;
			}
		});
		// 不可编辑时只显示
		mInput.setEnabled(mWeiget.canEdit());
	}


	public void setViewData(RecordValue value) {
		mValue = value;
		mInput.setText(value.getStringValue());
		mIsChange = false;
	}

	
	public void resetViewData() {
		mInput.setText("");
		mIsChange = false;
	}


	@Override
	public Object getValue() {
		return mInput.getText().toString();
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
