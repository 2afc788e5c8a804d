/*
 * Collects a cancellation form for a Task. onCreate binds the views and, when an intent extra
 * "fullinfo" is present, parses that JSON into the Task and fills the inputs from it. Edits to the
 * quantity field go through AmountFocusListener and AmountTextWatcher. They use the
 * package-private accessors below to update the shared summary and the total and remainder views.
 * On submit the inputs are validated and copied with the summary into the same Task. The Task is
 * then serialized by TaskJsonWriter and sent through FindTaskThread, after which the main activity
 * opens and this one finishes.
 */
package com.jalvelor.android.emdad.operator.activityes;

import com.jalvelor.android.emdad.operator.R;

import app.adapters.ToastBuilder;
import app.json.TaskJsonReader;
import app.json.TaskJsonWriter;
import app.order.Task;
import app.service.FindTaskThread;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

public class Activity_Factor_Cancel extends BaseActivity {

	/**
	 * Scratch text shared by AmountFocusListener and AmountTextWatcher; each writes the field's
	 * digit-converted text here before reading it back.
	 */
	private String currentValue;
	private TextView totalView;
	/**
	 * Task being edited; replaced by the parsed one in onCreate when extras exist, and filled in
	 * place by buildFactor.
	 */
	private Task factor;
	/**
	 * Running amounts updated by AmountTextWatcher and attached to the factor when it is built.
	 */
	private Task.IntryFactor summary;
	private EditText quantityInput;
	private EditText rateInput;
	private TextView remainderView;
	private Button submitButton;
	/**
	 * Filled by validateInputs on each call; holds the inputs that must not be empty.
	 */
	private ArrayList requiredInputs = new ArrayList();
	/**
	 * Filled by validateInputs on each call; holds the inputs whose text may not be exactly "0".
	 */
	private ArrayList validatedInputs = new ArrayList();
	private CheckBox detailsCheckBox;
	private View detailsPanel;
	private EditText unitPriceInput;
	private EditText unitNameInput;
	private EditText unitCountInput;
	private EditText noteInput;
	private EditText referenceInput;
	private EditText codeInput;
	private EditText statusInput;
	private EditText orderNumberInput;
	private EditText limitInput;

	// Accessors used by the amount focus listener and its text watcher
	TextView getTotalView() {
		return totalView;
	}

	String getCurrentValue() {
		return currentValue;
	}

	void setCurrentValue(String value) {
		currentValue = value;
	}

	String formatDisplay(int value) {
		return formatNumber(value);
	}

	Integer parseAmount(String text) {
		return parseAmountText(text);
	}

	String normalizeAmount(String text) {
		return normalizeAmountText(text);
	}

	Button getSubmitButton() {
		return submitButton;
	}

	EditText getRateInput() {
		return rateInput;
	}

	EditText getQuantityInput() {
		return quantityInput;
	}

	Task.IntryFactor getSummary() {
		return summary;
	}

	TextView getRemainderView() {
		return remainderView;
	}

	private void bindViews() {
		totalView = findViewById(R.id.factor_total_cost);
		remainderView = findViewById(R.id.remainder_2);
		// A fresh summary on each bind; the text watcher writes into this object, so it must exist
		// before any typing.
		summary = new Task.IntryFactor();
		detailsCheckBox = findViewById(R.id.factor_details_button);
		detailsPanel = findViewById(R.id.factor_details_panel);

		rateInput = findViewById(R.id.factor_rate);
		quantityInput = findViewById(R.id.factor_quantity);
		// Only the quantity field gets the amount listener; its watcher rejects values above
		// 9999999 by clearing the field.
		quantityInput.setOnFocusChangeListener(createFocusListener(
				quantityInput, 9999999));
		submitButton = findViewById(R.id.factor_submit_button);

		orderNumberInput = findViewById(R.id.factor_cancel_order_number);
		statusInput = findViewById(R.id.factor_cancel_status);
		codeInput = findViewById(R.id.factor_cancel_code);
		referenceInput = findViewById(R.id.factor_cancel_reference_code);
		noteInput = findViewById(R.id.factor_cancel_note);
		limitInput = findViewById(R.id.factor_cancel_junk);
		unitCountInput = findViewById(R.id.factor_cancel_paym);
		unitNameInput = findViewById(R.id.factor_cancel_retail);
		unitPriceInput = findViewById(R.id.factor_cancel_package);

	}

	/**
	 * Returns null when validation fails; otherwise writes the inputs into the shared factor field
	 * and returns that same object, so repeated calls overwrite it.
	 */
	private Task buildFactor() {
		if (validateInputs()) {
			// Fields map crosswise: code input to description, reference input to car model, note
			// input to phone number. fillFields reads back with the same pairing, so change both
			// together.
			factor.setLastName(orderNumberInput.getText().toString());
			factor.setShortDescription(statusInput.getText().toString());
			factor.setDescription(codeInput.getText().toString());
			factor.setCarModel(referenceInput.getText().toString());
			Task.CarId details = new Task.CarId();
			// limitInput is not a required field, so an empty value parses to 0 here; text such as
			// "1 250" is stored as 1250.
			details.setIr(parseAmountText(limitInput.getText().toString()));
			details.setLetter(unitNameInput.getText().toString());
			details.setLast3(parseAmountText(unitCountInput.getText()
					.toString()));
			details.setFirst2(parseAmountText(unitPriceInput.getText()
					.toString()));
			factor.setCarId(details);
			factor.setPhoneNumber(noteInput.getText().toString());
			Task.Factor factorDetails = new Task.Factor();
			factorDetails.setFactorModel(Task.Factor.MODEL_INTRY);
			factorDetails.setIntryFactor(summary);
			factor.setFactor(factorDetails);
			return factor;
		}

		return null;
	}

	/**
	 * Stops at the first failing input and shows a toast anchored on the submit button. The zero
	 * check compares raw text, so only exactly "0" is rejected; "00" or an empty field passes this
	 * loop.
	 */
	private boolean validateInputs() {
		validatedInputs.add(quantityInput);
		validatedInputs.add(rateInput);

		Iterator iterator = validatedInputs.iterator();
		while (iterator.hasNext()) {
			EditText input = (EditText) iterator.next();
			if (input.getText().toString().equals("0")) {
				new ToastBuilder(getString(R.string.toast_invalid_input),
						ToastBuilder.altBackgroundColor, ToastBuilder.altIconRes,
						this).show(getLayoutInflater(), submitButton);
				return false;
			}
		}
		// limitInput is not in this list, so it may be left empty and is then stored as 0 by
		// buildFactor.
		requiredInputs.add(orderNumberInput);
		requiredInputs.add(statusInput);
		requiredInputs.add(codeInput);
		requiredInputs.add(referenceInput);
		requiredInputs.add(noteInput);
		requiredInputs.add(unitCountInput);
		requiredInputs.add(unitNameInput);
		requiredInputs.add(unitPriceInput);
		iterator = requiredInputs.iterator();
		while (iterator.hasNext()) {
			EditText input = (EditText) iterator.next();
			// A view missing from the layout comes back null and is skipped rather than reported.
			if (input != null && input.getText().toString().equals("")) {
				new ToastBuilder(getString(R.string.toast_required_field),
						ToastBuilder.altBackgroundColor, ToastBuilder.altIconRes,
						this).show(getLayoutInflater(), submitButton);
				return false;
			}
		}

		return true;

	}

	/**
	 * Copies non-empty text values from the parsed Task into the inputs, leaving layout defaults
	 * for empty ones.
	 */
	private void fillFields(Task factor) {
		if (factor.getLastName() != null
				&& factor.getLastName().equals("") == false) {
			orderNumberInput.setText(factor.getLastName());
		}
		if (factor.getShortDescription() != null
				&& factor.getShortDescription().equals("") == false) {
			statusInput.setText(factor.getShortDescription());
		}
		if (factor.getDescription() != null && factor.getDescription().equals("")==false) {
			codeInput.setText(factor.getDescription());
		}
		// A car model other than "0" or empty is shown and locked against editing.
		if (!(factor.getCarModel().equals("0"))
				&& !factor.getCarModel().equals("")) {
			referenceInput.setText(factor.getCarModel());
			referenceInput.setEnabled(false);
		}
		// Numeric parts are concatenated with an empty string, so a stored 0 shows as "0" and then
		// counts as filled for validateInputs.
		if (factor.getCarId() != null) {
			unitPriceInput.setText(factor.getCarId().getFirst2() + "");
			unitNameInput.setText(factor.getCarId().getLetter());
			unitCountInput.setText(factor.getCarId().getLast3() + "");
			limitInput.setText(factor.getCarId().getIr() + "");
		}
		if (factor.getPhoneNumber() != null && factor.getPhoneNumber().equals("") == false) {
			noteInput.setText(factor.getPhoneNumber());
		}
		if (factor.getStreet() == null) {
		} else if (factor.getStreet().equals("")) {
		}
	}

	/**
	 * Groups digits with spaces whatever the locale. For example, 1234567 is returned as
	 * "1 234 567".
	 */
	private String formatNumber(int value) {
		final DecimalFormat formatter = (DecimalFormat) NumberFormat
				.getInstance(Locale.getDefault());
		final DecimalFormatSymbols symbols = formatter.getDecimalFormatSymbols();
		symbols.setGroupingSeparator(' ');
		formatter.setDecimalFormatSymbols(symbols);
		String format = formatter.format(value);
		// Commas and the Arabic thousands separator are also replaced, for locales whose formatted
		// output still uses them.
		format = format.replaceAll(",", " ").replaceAll("٬", " ");
		return format;
	}

	// Replaces Persian digits with ASCII digits
	public static String toEnglishDigits(String number) {
		if(number.contains("۱"))
			number = number.replace("۱", "1");
		if(number.contains("۲"))
			number = number.replace("۲", "2");
		if(number.contains("۳"))
			number = number.replace("۳", "3");
		if(number.contains("۴"))
			number = number.replace("۴", "4");
		if(number.contains("۵"))
			number = number.replace("۵", "5");
		if(number.contains("۶"))
			number = number.replace("۶", "6");
		if(number.contains("۷"))
			number = number.replace("۷", "7");
		if(number.contains("۸"))
			number = number.replace("۸", "8");
		if(number.contains("۹"))
			number = number.replace("۹", "9");
		if(number.contains("۰"))
			number = number.replace("۰", "0");
		
		return number;

	}
	/**
	 * Spaces from formatNumber are removed first, so "1 234" parses to 1234; a blank or space-only
	 * string gives 0, and other non-digit text makes Integer.parseInt throw NumberFormatException.
	 */
	private Integer parseAmountText(String text) {
		if (!text.replace(" ", "").equals("")) {
			return Integer
					.parseInt(toEnglishDigits(text.replace(" ", "")));
		} else {
			return 0;
		}

	}

	/**
	 * Maps "0" to an empty field and an empty or Persian-zero field to "0", so repeated focus
	 * changes toggle between the two; any other text gives "999".
	 */
	private String normalizeAmountText(String text) {
		if (text.equals("0")) {
			return "";
		} else if (text.equals("")) {
			return "0";
		} else if (text.equals("۰")) {
			return "0";

		} else {
			return "999";
		}
	}



	/**
	 * Each call makes a listener with its own watcher slot, bound to one view and its upper limit.
	 */
	public View.OnFocusChangeListener createFocusListener(TextView view,
			int maxValue) {
		return new AmountFocusListener(this, view, maxValue);
	}
 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_task_cancel);
		factor = new Task();
		bindViews();

		// Without extras the form starts from a blank Task and empty fields.
		if (getIntent().getExtras() != null) {
			String info = getIntent().getExtras().getString("fullinfo");
			TaskJsonReader reader = new TaskJsonReader(info);
			// The parsed Task replaces the blank one, so its task id is the one later sent on
			// submit.
			factor = reader.toTask();
			fillFields(factor);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Listeners are set on every resume; setting again replaces the previous listener rather
		// than adding one.
		submitButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				FindTaskThread thread = new FindTaskThread(
						Activity_Factor_Cancel.this);
				thread.sendFactor(1, factor.getTaskId(), password, username);
				if (validateInputs()) {
					// The built factor is serialized to JSON and sent with the credentials and the
					// task id of the same object.
					String fullInfo = new TaskJsonWriter(buildFactor()).toJson()
							.toString();
					thread.sendData(fullInfo, password, username,buildFactor().getTaskId());
					new ToastBuilder(getString(R.string.toast_confirmed),
							ToastBuilder.backgroundColor, ToastBuilder.iconRes,
							Activity_Factor_Cancel.this).show(
							getLayoutInflater(), submitButton);
					// After the confirmation toast the main activity is opened with action "8001"
					// and this screen finishes, so back navigation does not return to it.
					Intent intent = new Intent(Activity_Factor_Cancel.this,
							Activity_Main.class).setAction(String
							.valueOf(8001));
					startActivity(intent);
					finish();
				}
			}
		});

		detailsCheckBox.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final boolean checked = detailsCheckBox.isChecked();
				// Checked shows the extra panel with the "on" drawable; unchecked hides it and
				// restores the plain drawable.
				if (checked) {
					detailsPanel.setVisibility(View.VISIBLE);
					detailsCheckBox
							.setButtonDrawable(R.drawable.checkbox_background_rounded_left_on);
				} else {
					if (detailsCheckBox.isChecked())
						;
					else {
						detailsPanel.setVisibility(View.GONE);
						detailsCheckBox
								.setButtonDrawable(R.drawable.checkbox_background_rounded_left);
					}
				}
			}

		});
	}

}
