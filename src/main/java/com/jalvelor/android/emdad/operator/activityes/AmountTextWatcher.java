/*
 * Keeps the totals in step with the amount field as it is edited. Each change copies the field's
 * text, with ASCII digits, into the activity's shared value. A value above the listener's limit
 * raises a toast and clears the field. The quantity and rate inputs are then copied into the
 * summary, and its tax and amount results are shown, grouped, in the total and remainder views.
 */
package com.jalvelor.android.emdad.operator.activityes;

import app.adapters.ToastBuilder;

import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;

import com.jalvelor.android.emdad.operator.R;

class AmountTextWatcher implements TextWatcher {

	final AmountFocusListener focusListener;

	AmountTextWatcher(AmountFocusListener amountFocusListener) {
		focusListener = amountFocusListener;
	}

	public void afterTextChanged(Editable s) {
	}

	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
		focusListener.activity.setCurrentValue("");
		focusListener.activity.setCurrentValue(focusListener.activity
				.toEnglishDigits(focusListener.view.getText().toString()));

		if (!(s.length() == 0)
				&& !focusListener.activity.getCurrentValue().equals("")) {
			Log.i("tata",Long.parseLong(("0" + focusListener.activity.getCurrentValue()).replace(" ", ""))+" ");
			// Grouping spaces are stripped and a leading "0" is added before parsing as a long; "1
			// 234 567" gives 1234567, just under the 9999999 quantity limit.
			if (Long.parseLong(("0" + focusListener.activity.getCurrentValue()).replace(" ", "")) > focusListener.maxValue) {
				new ToastBuilder(
						focusListener.activity.getString(R.string.toast_invalid_field),
						ToastBuilder.altBackgroundColor,
						ToastBuilder.altIconRes, focusListener.activity)
						.show(focusListener.activity.getLayoutInflater(),
								focusListener.activity.getSubmitButton());
				// Clearing re-enters onTextChanged with empty text, which the length check skips;
				// this call then continues and stores the now-empty quantity as 0.
				focusListener.view.setText("");
			}
			focusListener.activity.getSummary().setIntryCost(
					focusListener.activity.parseAmount(focusListener.activity.getQuantityInput()
							.getText().toString()));
			focusListener.activity.getSummary().setIntryDescription(focusListener.activity.getRateInput().getText()
					.toString());
			focusListener.activity.getTotalView().setText(focusListener.activity.formatDisplay(
					focusListener.activity.getSummary().calculateTax()));
			focusListener.activity.getRemainderView().setText(
					focusListener.activity.formatDisplay(focusListener.activity.getSummary()
							.calculateAmount()));
		}
	}

}
