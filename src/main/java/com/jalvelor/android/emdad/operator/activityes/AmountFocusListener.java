package com.jalvelor.android.emdad.operator.activityes;

import android.view.View;
import android.widget.TextView;

/**
 * On each focus change, it reformats the amount field and attaches a text watcher that recomputes
 * totals, in place of the one attached before.
 */
class AmountFocusListener implements View.OnFocusChangeListener {
	final TextView view;
	final int maxValue;
	final Activity_Factor_Cancel activity;
	AmountTextWatcher textWatcher;

	AmountFocusListener(Activity_Factor_Cancel activity,
			TextView view, int maxValue) {
		super();
		this.activity = activity;
		this.view = view;
		this.maxValue = maxValue;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		activity.setCurrentValue(activity.toEnglishDigits(view.getText().toString()));
		// A non-zero value is shown grouped, so "1234567" becomes "1 234 567". "" and "0" go
		// through normalizeAmount instead.
		this.view.setText((!activity.getCurrentValue().equals("")
				&& !activity.getCurrentValue().equals("0")) ? activity.formatDisplay(activity
				.parseAmount(activity.getCurrentValue())) : activity.normalizeAmount(activity.getCurrentValue()));
		view.removeTextChangedListener(textWatcher);
		textWatcher = new AmountTextWatcher(this);
		view.addTextChangedListener(textWatcher);
		activity.setCurrentValue(" ");

	}
}
