/*
 * A labeled rating control: the widget's name on the left and a three-star indicator-style
 * RatingBar on the right that moves in whole stars. Users can change it only when the widget
 * canEdit. Every rating change sets mIsChange, and getValue returns the rating as an int from 0 to
 * 3.
 */
package bus.uiass;

import android.content.Context;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import bus.ent.RecordValue;
import bus.ent.RecordWeiget;

public class EvaluateRadio extends RelativeLayout implements ValueWeiget {
RatingBar ratingBar;
RecordWeiget mWeiget;
RecordValue mValue;
boolean mIsChange;
@SuppressWarnings({ "unused", "deprecation" })
public EvaluateRadio(Context context, RecordPageView rpv,RecordWeiget weiget) {
	super(context);
	mWeiget = weiget;
	TextView tv = new TextView(context);
	tv.setText(weiget.getName());
	tv.setId(android.R.id.text1);
	RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	params.addRule(RelativeLayout.ALIGN_PARENT_LEFT,RelativeLayout.TRUE);
	params.addRule(RelativeLayout.CENTER_VERTICAL,RelativeLayout.TRUE);
	params.setMargins(5, 2, 5, 2);
	this.addView(tv,params);
	ratingBar = new RatingBar(context,null,android.R.attr.ratingBarStyleIndicator);
	ratingBar.setNumStars(3);
	ratingBar.setStepSize(1);
	ratingBar.setRating(0);
	// An indicator bar ignores touch, so a widget that cannot be edited shows the rating
	// read-only.
	ratingBar.setIsIndicator(!mWeiget.canEdit());
	ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
		
		@Override
		public void onRatingChanged(RatingBar ratingBar, float rating,
		                            boolean fromUser) {
			// Also fires when code calls setRating, which is why setViewData and resetViewData
			// clear the flag after setting the rating.
			mIsChange = true;
		}
	});
	RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	params1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
	this.addView(ratingBar,params1);
}

@Override
public void setViewData(RecordValue value) {
	ratingBar.setRating(value.getIntValue());
	resetChangeState();
}

@Override
public void resetViewData() {
	ratingBar.setRating(0);
	resetChangeState();
}

@Override
public Object getValue() {
	// With a step size of 1 the rating is already whole, so the cast only changes float to int.
	return (int)ratingBar.getRating();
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
