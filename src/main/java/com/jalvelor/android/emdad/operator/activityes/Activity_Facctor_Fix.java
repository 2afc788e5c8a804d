/*
 * Runs a form that collects a repair invoice's customer details and cost items, shows running
 * totals, and submits the result as JSON. onCreate binds the views, creates an empty cost record
 * and, when the intent carries extras, refills the form from a task parsed from the "fullinfo"
 * string. Focus listeners on the cost fields reformat their text and attach watchers that cap each
 * value and recompute total, tax and grand total on every edit. The submit button validates the
 * form, copies the fields into the task, sends it through FindTaskThread and returns to
 * Activity_Main.
 */
package com.jalvelor.android.emdad.operator.activityes;

import app.adapters.ToastBuilder;
import app.json.TaskJsonReader;
import app.json.TaskJsonWriter;
import app.order.Task;
import com.jalvelor.android.emdad.operator.R;
import app.service.FindTaskThread;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

/****
 * This Class is The Form Class For new Faactor.
 */


public class Activity_Facctor_Fix extends BaseActivity {

    //--------------------- Views -------------------------------//

    //Exist Views
    private TextView totalLabel, taxLabel, discountLabel;
    /**
     * buildInvoice and fillForm map these fields onto Task fields whose names differ; for example
     * titleField holds the task's last name, referenceField its car model and noteField its phone
     * number.
     */
    private EditText addressField,
                    codeField,
                    titleField,
                    referenceField,
                    noteField,
                    quantityField,
                    unitPriceField,
                    descriptionField,
                    fixingField,
                    partsCostField,
                    distanceKmField,
                    entryCostField,
                    debuggingCostField,
                    costOfKmField,
                    totalField,
                    productField;


    /**
     * Shows or hides extraSection when clicked, with the icon switching between expand and
     * collapse to match.
     */
    private CheckBox expandCheckBox;
    private View extraSection;
    private Button submitButton;
    /**
     * Normalized text of the field being edited, shared by every focus listener and watcher; each
     * focus change ends by setting it to a single space.
     */
    private String lastInput;

    //---------------------- Objects ----------------------------//
    private Task invoice;
    /**
     * Cost items behind the totals; created in onCreate after bindViews, which is fine because
     * listeners only read it once events fire, and buildInvoice attaches this same object to the
     * task's factor.
     */
    private Task.BasicFactor paymentInfo;
    /**
     * Filled by validateForm just before it checks them.
     */
    private ArrayList<EditText> countFields = new ArrayList<>();
    private ArrayList<EditText> requiredFields = new ArrayList<>();
    private FindTaskThread apiClient;

    //----------------------- Methods -----------------------------//

    private void bindViews(){
        //binding views to java
        referenceField = findViewById(R.id.referenceFactorNumber);
        addressField = findViewById(R.id.addressFactor);
        codeField = findViewById(R.id.codefield);
        titleField = findViewById(R.id.titlefield);
        noteField = findViewById(R.id.noteField);
        unitPriceField = findViewById(R.id.unitPriceFactor);
        totalField = findViewById(R.id.totalPriceFactor);
        quantityField = findViewById(R.id.countFactor);
        productField = findViewById(R.id.productFactor);

        //Counts Fields Binding
        costOfKmField = findViewById(R.id.firstcountfactor);
        // Each count field gets its own upper limit, checked by the watcher its focus listener
        // attaches; for example distance stops at 9999 and entry cost at 99999999.
        costOfKmField.setOnFocusChangeListener(createFocusListener(costOfKmField,9999999));
        distanceKmField = findViewById(R.id.secondcountfactor);
        distanceKmField.setOnFocusChangeListener(createFocusListener(distanceKmField,9999));
        entryCostField = findViewById(R.id.thirdcountfactor);
        entryCostField.setOnFocusChangeListener(createFocusListener(entryCostField,99999999));
        debuggingCostField = findViewById(R.id.fourthcountfactor);
        debuggingCostField.setOnFocusChangeListener(createFocusListener(debuggingCostField,99999999));
        fixingField = findViewById(R.id.fifthcountfactor);
        fixingField.setOnFocusChangeListener(createFocusListener(fixingField,99999999));
        partsCostField = findViewById(R.id.sixthcountfactor);
        partsCostField.setOnFocusChangeListener(createFocusListener(partsCostField,99999999));
        // Listed among the count fields in validateForm, so a description of exactly "0" blocks
        // submission.
        descriptionField = findViewById(R.id.seventhcountfactor);
        // The description field gets no limit check. On any focus change it recomputes all
        // totals, storing the description as raw text and the others parsed as amounts.
        descriptionField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                paymentInfo.setDescription(descriptionField.getText().toString());

                // parseAmount throws NumberFormatException when a field holds anything but digits
                // and spaces, or a value past int range.
                paymentInfo.setFixing(parseAmount(fixingField.getText().toString()));
                paymentInfo.setPartsCost(parseAmount(partsCostField.getText().toString()));

                paymentInfo.setDebuggingCost(parseAmount(debuggingCostField.getText().toString()));
                paymentInfo.setEntryCost(parseAmount(entryCostField.getText().toString()));

                paymentInfo.setDistanceKm(parseAmount(distanceKmField.getText().toString()));
                paymentInfo.setCostOfKm(parseAmount(costOfKmField.getText().toString()));

                // The labels show calculateTotal, calculateTax and calculateGrandTotal in that
                // order, so discountLabel holds the grand total; they are bound below, before any
                // focus event can reach this code.
                totalLabel.setText(formatNumber(paymentInfo.calculateTotal()));
                taxLabel.setText(formatNumber(paymentInfo.calculateTax()));
                discountLabel.setText(formatNumber(paymentInfo.calculateGrandTotal()));
            }
        });

        //Binding Labels
        totalLabel = findViewById(R.id.totalOutput);
        taxLabel = findViewById(R.id.taxOuput);
        discountLabel = findViewById(R.id.discountOutput);


        //views for when expanding

        expandCheckBox = findViewById(R.id.extraInfoCheckBox);
        extraSection = findViewById(R.id.extra_Section);

        //binding form submit button
        submitButton = findViewById(R.id.submitFactorButton);

    }

    /**
     * Stops at the first failure, after a toast pinned to submitButton. Count fields fail only on
     * text exactly "0", so an empty count field passes; required fields fail only when empty, and
     * a null view is skipped.
     */
    private boolean validateForm(){

        countFields.add(costOfKmField);
        countFields.add(distanceKmField);
        countFields.add(entryCostField);
        countFields.add(debuggingCostField);
        countFields.add(fixingField);
        countFields.add(partsCostField);
        countFields.add(descriptionField);

        for (EditText count: countFields){
            if(count.getText().toString().equals("0")){
                ToastBuilder toast = new ToastBuilder(
                        getString(R.string.incompletefields1), ToastBuilder.altBackgroundColor, ToastBuilder.altIconRes, this);
                toast.show(getLayoutInflater(), submitButton);
                return false;
            }
        }

        requiredFields.add(titleField);
        requiredFields.add(codeField);
        requiredFields.add(addressField);
        requiredFields.add(referenceField);
        requiredFields.add(noteField);
        requiredFields.add(unitPriceField);
        requiredFields.add(productField);
        requiredFields.add(totalField);

        for (EditText requiredField : requiredFields) {
            if(requiredField != null && requiredField.getText().toString().equals("")) {
                ToastBuilder toast = new ToastBuilder(
                        getString(R.string.incompletefields2), ToastBuilder.altBackgroundColor, ToastBuilder.altIconRes, this);
                toast.show(getLayoutInflater(), submitButton);
                return false;
            }
        }

        return true;
    }

    /**
     * Runs validateForm again and, on success, writes the text fields into the invoice loaded in
     * onCreate, replacing its car id and factor; returns that same object, or null when validation
     * fails.
     */
    private Task buildInvoice(){

        if (validateForm()) {
            invoice.setLastName(titleField.getText().toString());
            invoice.setShortDescription(codeField.getText().toString());
            invoice.setDescription(addressField.getText().toString());
            invoice.setCarModel(referenceField.getText().toString());
            // Car id parts come from the quantity, product, unit price and total fields; three are
            // parsed as numbers while the product stays text.
            Task.CarId carId = new Task.CarId();
            // parseAmount reads empty or all-space text as 0 and Persian digits as ASCII;
            // quantityField is not in the required list.
            carId.setIr(parseAmount(quantityField.getText().toString()));
            carId.setLetter(productField.getText().toString());
            carId.setLast3(parseAmount(unitPriceField.getText().toString()));
            carId.setFirst2(parseAmount(totalField.getText().toString()));
            invoice.setCarId(carId);
            invoice.setPhoneNumber(noteField.getText().toString());

            // The factor is marked MODEL_BASIC and wraps paymentInfo, whose values are those last
            // computed by the listeners rather than reread from the fields here.
            Task.Factor factor = new Task.Factor();
            factor.setFactorModel(Task.Factor.MODEL_BASIC);
            factor.setBasicFactor(paymentInfo);

            invoice.setFactor(factor);

            return invoice;
        } else return null;


    }

    /**
     * Copies task values into the fields, skipping null or empty strings so the layout's defaults
     * stay; needs bindViews to have run first.
     */
    private void fillForm(Task invoice){

        if (invoice.getLastName() != null && !invoice.getLastName().equals(""))
            titleField.setText(invoice.getLastName());
        if (invoice.getShortDescription() != null && !invoice.getShortDescription().equals(""))

            codeField.setText(invoice.getShortDescription());
        if (invoice.getDescription() != null && !invoice.getDescription().equals(""))

            addressField.setText(invoice.getDescription());
        // getCarModel is not null-checked here. A reference other than "0" or empty is locked
        // against editing.
        if (!invoice.getCarModel().equals("0") && !invoice.getCarModel().equals("")) {
            referenceField.setText(invoice.getCarModel());
            referenceField.setEnabled(false);
        }
        if (invoice.getCarId() != null) {
            // Numeric parts are turned into text with +"", so a stored 0 shows as "0".
            totalField.setText(invoice.getCarId().getFirst2()+"");
            productField.setText(invoice.getCarId().getLetter());
            unitPriceField.setText(invoice.getCarId().getLast3()+"");
            quantityField.setText(invoice.getCarId().getIr()+"");
        }
        if (invoice.getPhoneNumber() != null && !invoice.getPhoneNumber().equals(""))
            noteField.setText(invoice.getPhoneNumber());
        if (invoice.getStreet() != null && !invoice.getStreet().equals("")){

        }

    }

    /**
     * Formats n in the default locale with the grouping separator set to a space, then also
     * replaces commas and another grouping mark in the output with spaces; for example 1234567
     * becomes "1 234 567" where the locale groups by thousands.
     */
    private String formatNumber(int n) {
        DecimalFormat formatter = (DecimalFormat) NumberFormat.getInstance(Locale.getDefault());
        DecimalFormatSymbols symbols = formatter.getDecimalFormatSymbols();

        symbols.setGroupingSeparator(' ');
        formatter.setDecimalFormatSymbols(symbols);
        return formatter.format(n).replaceAll(",", " ").replaceAll("٬"," ");
    }

    /**
     * Maps each Persian digit to its ASCII digit and leaves every other character as it is; for
     * example "۱۲ ۳" becomes "12 3". A contains check only skips a replace that would change
     * nothing.
     */
    public static String normalizeDigits(String number) {
        if(number.contains("۱")){
           number = number.replace("۱","1");
        }
        if(number.contains("۲")){
            number = number.replace("۲","2");
        }
        if(number.contains("۳")){
            number = number.replace("۳","3");
        }
        if(number.contains("۴")){
            number = number.replace("۴","4");
        }
        if(number.contains("۵")){
            number = number.replace("۵","5");
        }
        if(number.contains("۶")){
            number = number.replace("۶","6");
        }
        if(number.contains("۷")){
            number = number.replace("۷","7");
        }
        if(number.contains("۸")){
            number = number.replace("۸","8");
        }
        if(number.contains("۹")){
            number = number.replace("۹","9");
        }
        if(number.contains("۰")){
            number = number.replace("۰","0");
        }

        return number;
    }

    /**
     * Removes every space before testing for empty, so "1 500" gives 1500 and "   " gives 0.
     */
    private Integer parseAmount(String value) {
        return value
                .replace(" ", "").equals("")
                ? 0
                : Integer.parseInt(normalizeDigits(value.replace(" ", "")));
    }

    /**
     * On each focus change the listener reformats the field and attaches a new TextWatcher in
     * place of the one it attached before.
     */
    public View.OnFocusChangeListener createFocusListener(final TextView field, final int max){
        // The watcher field belongs to each returned listener, so a field keeps at most one
        // watcher from it across focus changes.
        return new View.OnFocusChangeListener() {
            private TextWatcher attachedWatcher;

            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Runs on gaining and on losing focus alike: "0" becomes "" and "" becomes "0", so
                // those two toggle each time, while other text is reformatted, for example "2500"
                // to "2 500".
                lastInput = normalizeDigits(field.getText().toString());

                // setText runs while the previous watcher is still attached, so that watcher sees
                // the reformatted text and recomputes the totals.
                field.setText(
                        lastInput.equals("") || lastInput.equals("0")
                                ? inputValidation(lastInput)
                                : formatNumber(parseAmount(lastInput))
                );

                TextWatcher fieldWatcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        lastInput = normalizeDigits(field.getText().toString());
                        if(s.length() != 0 && !lastInput.equals("")) {
                            Log.i( "tata",Long.parseLong(("0" + lastInput).replace(" ", ""))+" ");
                            // Parsed as long so a value beyond int range is still compared with
                            // max, and cleared, before parseAmount reads it; the leading 0 reads
                            // blank text as 0, as parseAmount does.
                            if (Long.parseLong(("0" + lastInput).replace(" ", "")) > max) {
                                // With max 9999, typing 12345 gives 12345 > 9999, so the toast
                                // shows and the field clears. Clearing fires this watcher again
                                // with empty text, which skips the block; this call then goes on
                                // and recomputes with the cleared field counted as 0.
                                ToastBuilder toast = new ToastBuilder(getString(R.string.countoverload), ToastBuilder.altBackgroundColor,
                                        ToastBuilder.altIconRes, Activity_Facctor_Fix.this);
                                toast.show(getLayoutInflater(), submitButton);
                                field.setText("");
                            }


                            // Recomputes from all seven cost fields, not only the edited one, so
                            // every edit refreshes all three labels.
                            paymentInfo.setDescription(descriptionField.getText().toString());
                            paymentInfo.setFixing(parseAmount(fixingField.getText().toString()));
                            paymentInfo.setPartsCost(parseAmount(partsCostField.getText().toString()));
                            paymentInfo.setDebuggingCost(parseAmount(debuggingCostField.getText().toString()));
                            paymentInfo.setEntryCost(parseAmount(entryCostField.getText().toString()));
                            paymentInfo.setDistanceKm(parseAmount(distanceKmField.getText().toString()));
                            paymentInfo.setCostOfKm(parseAmount(costOfKmField.getText().toString()));

                            totalLabel.setText(formatNumber(paymentInfo.calculateTotal()));
                            taxLabel.setText(formatNumber(paymentInfo.calculateTax()));
                            discountLabel.setText(formatNumber(paymentInfo.calculateGrandTotal()));
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {}
                };
                // On the first focus change attachedWatcher is still null, as no watcher has been
                // attached yet.
                field.removeTextChangedListener(attachedWatcher);
                attachedWatcher = fieldWatcher;
                field.addTextChangedListener(fieldWatcher);
                lastInput = " ";
            }
        };

    }

    /**
     * Maps "0" to "", both "" and "۰" to "0", and any other text to "999"; createFocusListener
     * calls it only for "" or "0".
     */
    private String inputValidation(String input) {
        return input.equals("0")
                ? ""
                : input.equals("")
                ? "0"
                : input.equals("۰")
                ? "0"
                : "999";

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_facctor_fix);

        // apiClient must exist before onResume, which calls sendFactor on it.
        apiClient = new FindTaskThread(this);
        bindViews();
        // invoice starts as an empty Task and is replaced by the parsed extra when the intent has
        // any extras; fillForm needs the views bound above.
        paymentInfo = new Task.BasicFactor();
    invoice=new Task();
        Bundle bundle = this.getIntent().getExtras();
        if (bundle!=null) {
            String jsonTxt = this.getIntent().getExtras().getString("fullinfo");
            TaskJsonReader reader = new TaskJsonReader(jsonTxt);

            invoice = reader.toTask();
            fillForm(invoice);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, the first included, with the current invoice's task id; both click
        // listeners are set again each time.
        apiClient.sendFactor(1,this.invoice.getTaskId(),password,username);

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(validateForm()){
                    // Both buildInvoice calls return the same invoice object, so the JSON and the
                    // task id describe one task.
                    TaskJsonWriter writer = new TaskJsonWriter(buildInvoice());
                    apiClient.sendData(writer.toJson().toString(),password, username, buildInvoice().getTaskId());
                    ToastBuilder toast = new ToastBuilder(getString(R.string.successfulltySaved), ToastBuilder.backgroundColor,
                            ToastBuilder.iconRes, Activity_Facctor_Fix.this);
                    toast.show(getLayoutInflater(), submitButton);
                    // Opens Activity_Main with action "8001" and finishes this activity so Back
                    // does not return to the form.
                    Intent goMain = new Intent(Activity_Facctor_Fix.this, Activity_Main.class)
                                                .setAction(String.valueOf(8001));
                    startActivity(goMain);
                    Activity_Facctor_Fix.this.finish();
                }

            }
        });

        expandCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (expandCheckBox.isChecked()){
                    extraSection.setVisibility(View.VISIBLE);
                    expandCheckBox.setButtonDrawable(R.drawable.collapse_icon);
                }
                else{
                    if(!expandCheckBox.isChecked()) {
                        // GONE also frees the section's layout space, unlike INVISIBLE.
                        extraSection.setVisibility(View.GONE);
                        expandCheckBox.setButtonDrawable(R.drawable.expand_icon);
                    }
                }
            }
        });
    }
}
