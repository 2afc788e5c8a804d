/*
 * Edits a Task's customer, invoice and plate fields and its pricing item, shows running totals,
 * and uploads the result as JSON. When the intent carries a "fullinfo" extra, TaskJsonReader turns
 * it into the Task that fillFromFactor copies into the form; otherwise an empty Task is edited. A
 * focus change on a price, discount, header or stage field reformats it and attaches a text
 * watcher. Each later change then rebuilds stage 1 (the header fields), stage 2 or stage 3 into
 * itemModel and refreshes the labels; all watchers share itemModel, headerModel and the scratch
 * field currentPriceText. onCreate binds the views and builds the models, and onResume installs
 * the submit and checkbox listeners; the checkboxes decide which stages and details are shown,
 * required and sent. On submit, isInputValid checks the form, buildFactor writes it into the same
 * Task, TaskJsonWriter serializes it, FindTaskThread sends it, and control passes to
 * Activity_Main.
 */
package com.jalvelor.android.emdad.operator.activityes;

import com.jalvelor.android.emdad.operator.R;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Messenger;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.adapters.ToastBuilder;
import app.json.TaskJsonReader;
import app.json.TaskJsonWriter;
import app.order.Task;
import app.service.FindTaskThread;


import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class Activity_Factor_Move extends BaseActivity {
    Button submitButton;
    private EditText quantityInput;
    private EditText discountField;
    private EditText priceField;
    private View itemsPanel;
    private EditText customerField;
    private EditText invoiceNoField;
    private EditText invoiceDateField;
    private EditText remarksField;
    private EditText statusField;
    private EditText carCityField;
    private EditText carNoField;
    private EditText carCodeField;
    private EditText carCategoryField;
    private TextView summaryLabel;
    private TextView subtotalLabel;
    private TextView discountLabel;

    private EditText precinctInput;
    private EditText officerNameInput;
    private EditText officerDetailsInput;
    private EditText parkingNameInput;
    private EditText parkingDetailsInput;

    private EditText distanceKmInput;
    private EditText entryCostInput;
    private EditText costOf10MnInput;
    private EditText stoppingTimeMnInput;
    private EditText costOfKmInput;

    private EditText stage2DistanceKmInput;
    private EditText stage2EntryCostInput;
    private EditText stage2StoppingTimeMnInput;

    private EditText stage3DistanceKmInput;
    private EditText stage3EntryCostInput;
    private EditText stage3StoppingTimeMnInput;
    private TextView unitPriceLabel;
    private TextView lineTotalLabel;
    private TextView taxLabel;
    private TextView netLabel;
    private View hiddenPanel;
    private CheckBox sectionCheckBox;
    private CheckBox itemsCheckBox;
    private CheckBox optionCheckA;
    private CheckBox optionCheckB;
    private LinearLayout optionsLayoutB;
    private LinearLayout optionsLayoutC;
    private LinearLayout optionsLayoutA;
    private TextView baseLabel;
    private TextView wageLabel;
    private TextView feeLabel;
    private TextView rowTotalLabel;
    private TextView amountLabel;
    private TextView quantityLabel;
    private TextView unitLabel;
    private TextView ratioLabel;
    private TextView extraLabel;
    private TextView grossLabel;

    /**
     * The item sent inside the factor. onCreate creates it with headerModel as stage 1; the option
     * watchers replace stages 2 and 3, and the uncheck handlers set them to null.
     */
    private Task.ItemModel itemModel;
    /**
     * Stage 1 pricing. PriceTextWatcher updates this instance in place rather than replacing it,
     * so the reference itemModel holds stays current.
     */
    private Task.OptionModel headerModel;
    /**
     * Stage 2 and stage 3 models get a new instance on every change in their fields. Each stays
     * null until its watcher first runs.
     */
    private Task.OptionModel optionModelA;
    private Task.OptionModel optionModelB;
    /**
     * Scratch text shared by all focus listeners and watchers. Each callback writes it and reads
     * it back within the same call, so it carries nothing from one callback to the next.
     */
    private String currentPriceText;

    private ArrayList<EditText> otherInputs = new ArrayList<>();
    /**
     * isInputValid adds the text and plate fields that must be non-empty before submit.
     */
    private ArrayList<EditText> optionalInputs = new ArrayList<>();

    /**
     * The Task being edited. It starts empty, is replaced by the parsed intent JSON when present,
     * and buildFactor fills this same object before it is sent.
     */
    private Task factor;
    /**
     * Created in onCreate. onResume calls its sendFactor, and the submit handler calls its
     * sendData.
     */
    private FindTaskThread uploader;


    Messenger messenger = null;
    boolean loaded;
    /**
     * Keeps messenger and loaded in step: both are set when the service connects and cleared when
     * it disconnects.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            messenger = new Messenger(service);
            loaded = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            messenger = null;
            loaded = false;
        }
    };

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.setContentView(R.layout.activity_main_factor_move);
        // factor starts as an empty Task so that onResume still has a task id to read when no
        // extras arrive.
        factor = new Task();
        bindViews();
        uploader = new FindTaskThread(this);
        if (getIntent().getExtras() != null) {

            String fullinfo = getIntent().getExtras().getString("fullinfo");


            // The "fullinfo" extra holds the task as JSON. The parsed Task replaces the empty one
            // and is copied into the form before the models are built.
            TaskJsonReader reader = new TaskJsonReader(fullinfo);
            factor = reader.toTask();
            fillFromFactor(factor);
        }


        // The models are built after bindViews has registered the focus listeners. Their watchers
        // skip the recompute while itemModel is null.
        headerModel = new Task.OptionModel();
        itemModel = new
                Task.ItemModel();

        itemModel.setStages1(headerModel);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume with the current factor's task id and the password and username
        // credentials.
        uploader.sendFactor(0, factor.getTaskId(), password, username);
        // Listeners are installed again on every resume. setOnClickListener replaces the previous
        // handler, so each view has one active click handler.
        submitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // isInputValid shows its own toast on failure, so a failed click leaves the user
                // on the form.
                if (isInputValid()) {

                    // buildFactor runs validation again and fills the same factor object. The
                    // second call, used for the task id, repeats that work and returns the same
                    // instance.
                    TaskJsonWriter jsonWriter = new TaskJsonWriter(buildFactor());

                    uploader.sendData(jsonWriter.toJson().toString(), password, username, buildFactor().getTaskId());
                    new ToastBuilder(getString(R.string.ts), ToastBuilder.backgroundColor, ToastBuilder.iconRes, Activity_Factor_Move.this).show(getLayoutInflater(), submitButton);

                    Log.i("tata", " " + jsonWriter.toJson().toString());

                    // Opens Activity_Main with the action string "8001" and finishes this
                    // activity, so Back does not return to the submitted form.
                    Intent intent = new Intent(Activity_Factor_Move.this, Activity_Main.class).setAction(String.valueOf(8001));

                    startActivity(intent);
                    finish();

                }


            }
        });

        super.onResume();

        // optionCheckA controls stage 2 (optionsLayoutB and the stage 2 fields). optionCheckB
        // below controls stage 3 (optionsLayoutC).
        optionCheckA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                if (optionCheckA.isChecked()) {

                    optionsLayoutB.setVisibility(View.VISIBLE);
                    optionCheckA.setButtonDrawable(R.drawable.checkb);

                    optionCheckA.setText(getString(R.string.sl));

                } else if (!optionCheckA.isChecked()) {
                    // Unchecking hides stage 2 and resets its fields to "0". isInputValid then
                    // leaves these fields out, so the "0" it would otherwise reject does no harm.
                    optionsLayoutB.setVisibility(View.GONE);
                    optionCheckA.setButtonDrawable(R.drawable.checkb_em);

                    optionCheckA.setText(getString(R.string.sm));
                    stage2DistanceKmInput.setText("0");
                    stage2EntryCostInput.setText("0");
                    stage2StoppingTimeMnInput.setText("0");
                    // This must come after the resets. If an OptionTextWatcher is attached to
                    // these fields, each setText above rebuilds option A and stores it as stage 2,
                    // so null has to be written last to stick.
                    itemModel.setStages2(null);


                }


            }
        });


        optionCheckB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                if (optionCheckB.isChecked()) {
                    optionCheckB.setButtonDrawable(R.drawable.checkb);

                    optionsLayoutC.setVisibility(View.VISIBLE);
                    optionCheckB.setText(getString(R.string.sl));

                } else if (!optionCheckB.isChecked()) {
                    optionCheckB.setButtonDrawable(R.drawable.checkb_em);

                    // Mirrors the stage 2 case: the fields are reset first and stage 3 is set to
                    // null last.
                    optionsLayoutC.setVisibility(View.GONE);
                    stage3DistanceKmInput.setText("0");
                    stage3EntryCostInput.setText("0");
                    stage3StoppingTimeMnInput.setText("0");
                    optionCheckB.setText(getString(R.string.sm));
                    itemModel.setStages3(null);


                }


            }
        });


        // Only shows or hides itemsPanel. No other code in this class reads this checkbox's state.
        sectionCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                if (sectionCheckBox.isChecked()) {
                    itemsPanel.setVisibility(View.VISIBLE);
                    sectionCheckBox.setButtonDrawable(R.drawable.checkb);

                } else if (!sectionCheckBox.isChecked()) {
                    itemsPanel.setVisibility(View.GONE);
                    sectionCheckBox.setButtonDrawable(R.drawable.checkb_em);

                    return;

                }


            }
        });


        // Besides showing hiddenPanel, this checkbox's state is read later. isInputValid uses it
        // to decide whether the five detail fields are required, and buildFactor uses it to decide
        // whether details are attached.
        itemsCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                if (itemsCheckBox.isChecked()) {
                    hiddenPanel.setVisibility(View.VISIBLE);
                    itemsCheckBox.setButtonDrawable(R.drawable.checkb);

                } else if (!itemsCheckBox.isChecked()) {
                    hiddenPanel.setVisibility(View.GONE);
                    itemsCheckBox.setButtonDrawable(R.drawable.checkb_em);

                    return;

                }


            }
        });


    }


    /**
     * Copies a parsed Task into the form. Text values are copied only when non-null and non-empty,
     * so blank values keep the layout's own text.
     */
    private void fillFromFactor(Task factor) {

        if (factor.getLastName() != null && !factor.getLastName().equals("")) {

            customerField.setText(factor.getLastName());
        }
        if (factor.getShortDescription() != null && !factor.getShortDescription().equals("")) {

            invoiceNoField.setText(factor.getShortDescription());
        }
        if (factor.getDescription() != null && !factor.getDescription().equals("")) {
            invoiceDateField.setText(factor.getDescription());

        }
        // A car model other than "0" or empty is shown and locked so it cannot be edited.
        // buildFactor still reads it back from remarksField.
        if (!factor.getCarModel().equals("0") && !factor.getCarModel().equals("")) {
            remarksField.setText(factor.getCarModel());
            remarksField.setEnabled(false);
        }
        // The numeric plate parts become text through + "". buildFactor parses them back with
        // parseAmount.
        if (factor.getCarId() != null) {
            carCategoryField.setText(factor.getCarId().getFirst2() + "");
            carCodeField.setText(factor.getCarId().getLetter());
            carNoField.setText(factor.getCarId().getLast3() + "");
            carCityField.setText(factor.getCarId().getIr() + "");
        }
        // An existing status fills the status field. Its text is validated and sent back.
        if (factor.getPhoneNumber() != null && !factor.getPhoneNumber().equals("")) {
            statusField.setText(factor.getPhoneNumber());
        }

        if (factor.getStreet() != null) {

            if (!factor.getStreet().equals("")) {


            }

        }


    }

    /**
     * Runs three checks in order and returns false at the first failure, after a toast that names
     * the kind of problem. Returns true only when all checks pass.
     */
    private boolean isInputValid() {

        ArrayList<EditText> requiredInputs = new ArrayList<>();
        // When details are included, the five fields are first checked for emptiness. They also
        // stay in requiredInputs, so the "0" check below applies to them too.
        if (itemsCheckBox.isChecked()) {
            Log.i("tata", "Wtf");
            requiredInputs.add(precinctInput);
            requiredInputs.add(officerNameInput);
            requiredInputs.add(officerDetailsInput);
            requiredInputs.add(parkingNameInput);
            requiredInputs.add(parkingDetailsInput);
            for (EditText container : requiredInputs) {

                if (container.getText().toString().equals("")) {

                    new ToastBuilder(getString(R.string.vcntbb), ToastBuilder.altBackgroundColor, ToastBuilder.altIconRes, this).show(getLayoutInflater(), submitButton);

                    return false;

                }


            }
        }
        // For the numeric fields, only the exact text "0" fails; an empty field passes this step
        // and parseAmount reads it as 0. A field that is left blank after a focus change holds
        // "0", because defaultValueFor turns "" into "0", so it fails here.
        requiredInputs.add(quantityInput);
        requiredInputs.add(priceField);
        requiredInputs.add(discountField);
        requiredInputs.add(costOfKmInput);
        requiredInputs.add(entryCostInput);
        requiredInputs.add(distanceKmInput);
        requiredInputs.add(costOf10MnInput);
        requiredInputs.add(stoppingTimeMnInput);


        // Stage fields are required only while their option is checked. An unchecked stage holds
        // the "0" its handler wrote.
        if (optionCheckA.isChecked()) {
            requiredInputs.add(stage2DistanceKmInput);
            requiredInputs.add(stage2EntryCostInput);
            requiredInputs.add(stage2StoppingTimeMnInput);

        }
        if (optionCheckB.isChecked()) {

            requiredInputs.add(stage3DistanceKmInput);
            requiredInputs.add(stage3EntryCostInput);
            requiredInputs.add(stage3StoppingTimeMnInput);
        }


        for (EditText container : requiredInputs) {

            if (container.getText().toString().equals("0")) {

                new ToastBuilder(getString(R.string.viubb), ToastBuilder.altBackgroundColor, ToastBuilder.altIconRes, this).show(getLayoutInflater(), submitButton);
                requiredInputs.clear();

                return false;

            }

        }

        // All of these fields must be non-empty. A field holding only spaces passes this check.
        optionalInputs.add(customerField);
        optionalInputs.add(invoiceNoField);
        optionalInputs.add(invoiceDateField);
        optionalInputs.add(remarksField);

        optionalInputs.add(statusField);

        optionalInputs.add(carCityField);

        optionalInputs.add(carNoField);
        optionalInputs.add(carCodeField);
        optionalInputs.add(carCategoryField);

        for (EditText container : optionalInputs) {

            if (container != null && container.getText().toString().equals("")) {

                new ToastBuilder(getString(R.string.vcbb), ToastBuilder.altBackgroundColor, ToastBuilder.altIconRes, this).show(getLayoutInflater(), submitButton);
                return false;

            }

        }


        return true;
    }

    /**
     * Returns null, after validation shows its toast, when the form is invalid. Otherwise it
     * writes the form into factor and returns that same object.
     */
    private Task buildFactor() {

        if (isInputValid()) {
            int type;

            factor.setLastName(customerField.getText().toString());
            factor.setShortDescription(invoiceNoField.getText().toString());
            factor.setDescription(invoiceDateField.getText().toString());
            factor.setCarModel(remarksField.getText().toString());

            Task.CarId carId = new Task.CarId();
            // Validation lets all-space text through; parseAmount reads it as 0 and Persian
            // digits as ASCII, but other non-numeric text still throws NumberFormatException.
            carId.setIr(parseAmount(carCityField.getText().toString()));
            carId.setLetter(carCodeField.getText().toString());
            carId.setLast3(parseAmount(carNoField.getText().toString()));
            carId.setFirst2(parseAmount(carCategoryField.getText().toString()));
            factor.setCarId(carId);
            factor.setPhoneNumber(statusField.getText().toString());


            // The quantity text is stored as typed, without parsing, as the item's car ready
            // description.
            itemModel.setCarReadyDescription(quantityInput.getText().toString());


            // These read the same fields that PriceTextWatcher uses while typing, so the sent
            // costs match the shown totals.
            itemModel.setEntryCost(parseAmount(priceField.getText().toString()));
            itemModel.setCarReadyCost(parseAmount(discountField.getText().toString()));

            if (!quantityInput.getText().toString().equals("")) {

                itemModel.setCarReadyDescription(quantityInput.getText().toString());
            }

            // Stage 1 is always headerModel. Stages 2 and 3 are set only when their boxes are
            // checked; otherwise they keep whatever a watcher or an uncheck handler last stored.
            itemModel.setStages1(headerModel);

            if (optionCheckA.isChecked()) {


                itemModel.setStages2(optionModelA);
            }


            if (optionCheckB.isChecked()) {

                itemModel.setStages3(optionModelB);
            }


            Task.Factor factorDetails = new Task.Factor();
            // When the detail section is checked, the five item fields are sent and the factor is
            // marked MODEL_POLICE. Otherwise no details are attached and the model is MODEL_STAGES.
            if (itemsCheckBox.isChecked()) {
                Task.ItemModel.ItemDetails details = new Task.ItemModel.ItemDetails();

                details.setOfficerDetails(officerDetailsInput.getText().toString());
                details.setOfficerName(officerNameInput.getText().toString());
                details.setPrecinct(precinctInput.getText().toString());
                details.setParkingName(parkingNameInput.getText().toString());
                details.setParkingDetails(parkingDetailsInput.getText().toString());

                itemModel.setItemDetails(details);

                type = Task.Factor.MODEL_POLICE;

            } else {
                type = Task.Factor.MODEL_STAGES;
            }

            // The model type, item model and factor details are attached last, so factor is
            // complete when it is returned.
            factorDetails.setFactorModel(type);
            factorDetails.setItemModel(itemModel);
            factor.setFactor(factorDetails);


            return factor;
        }

        return null;
    }

    /**
     * These factories give each EditText its own listener with its own cap. bindViews uses the
     * price kind for the price, discount and header fields, the option kind for stage 2 and the
     * extra kind for stage 3.
     */
    public View.OnFocusChangeListener createPriceFocusListener(EditText editText, int maxValue) {
        return new PriceFocusListener(this, editText, maxValue);
    }

    public View.OnFocusChangeListener createOptionFocusListener(EditText editText, int maxValue) {
        return new OptionFocusListener(this, editText, maxValue);
    }

    public View.OnFocusChangeListener createExtraFocusListener(EditText editText, int maxValue) {
        return new ExtraFocusListener(this, editText, maxValue);
    }

    /**
     * Strips all spaces, including the grouping spaces formatNumber adds, so shown text parses
     * back: "1 234 567" gives 1234567. Empty or all-space text gives 0. The watcher caps, at most
     * 99999999, keep the fields they guard inside int range.
     */
    private Integer parseAmount(String input) {
        return !input.replace(" ", "").equals("") ?

                Integer.parseInt(Activity_Facctor_Fix.normalizeDigits(input.replace(" ", ""))) : 0;


    }

    /**
     * Groups digits by the default locale with a space as the separator. The replaceAll calls turn
     * any comma or Arabic thousands separator left in the output into spaces, so parseAmount can
     * read the text back. With grouping by three, 1234567 becomes "1 234 567".
     */
    private String formatNumber(int input) {
        DecimalFormat formatter = (DecimalFormat) NumberFormat.getInstance(Locale.getDefault());
        DecimalFormatSymbols symbols = formatter.getDecimalFormatSymbols();

        symbols.setGroupingSeparator(' ');

        formatter.setDecimalFormatSymbols(symbols);


        return formatter.format(input).replaceAll(",", " ").replaceAll("٬", " ");
    }

    /**
     * Swaps the two blank states: "0" becomes "" and "" becomes "0". The focus listeners call it
     * only for those two texts. A field showing "0" therefore empties when focus changes, and an
     * empty field shows "0" after the next change.
     */
    private String defaultValueFor(String text) {
        return text.equals("0") ? "" : text.equals("") ? "0" : "999";
    }

    /**
     * Binds every view and sets the starting state. hiddenPanel, optionsLayoutB and optionsLayoutC
     * start hidden, and each price-type field gets a focus listener with its cap, for example 9999
     * for distance, 999 for stopping time and 99999999 for entry cost.
     */
    private void bindViews() {
        precinctInput = findViewById(R.id.main_factor_item_field_one);
        officerNameInput = findViewById(R.id.main_factor_item_field_two);
        officerDetailsInput = findViewById(R.id.main_factor_item_field_three);
        parkingNameInput = findViewById(R.id.main_factor_item_field_four);
        parkingDetailsInput = findViewById(R.id.main_factor_item_field_five);

        itemsCheckBox = findViewById(R.id.main_factor_exclude_items_checkbox);
        discountField = findViewById(R.id.main_factor_discount_field);
        // The discount field accepts values up to 9999999 before the watcher empties it.
        discountField.setOnFocusChangeListener(createPriceFocusListener(discountField, 9999999));

        itemsPanel = findViewById(R.id.main_factor_items_section);

        sectionCheckBox = findViewById(R.id.main_factor_section_of_splitted_amount);

        hiddenPanel = findViewById(R.id.main_factor_items_section_hidden);
        hiddenPanel.setVisibility(View.GONE);

        customerField = findViewById(R.id.main_factor_customer_field);
        invoiceNoField = findViewById(R.id.main_factor_invoice_number_field);
        invoiceDateField = findViewById(R.id.main_factor_date_field);
        remarksField = findViewById(R.id.main_factor_remarks_field);
        statusField = findViewById(R.id.main_factor_status_field);

// cars

        carCityField = findViewById(R.id.main_factor_car_city);
        carNoField = findViewById(R.id.main_factor_car_number);
        carCodeField = findViewById(R.id.main_factor_car_alpha);
        carCategoryField = findViewById(R.id.main_factor_car_category);
        submitButton = findViewById(R.id.main_factor_submit_button);


        quantityInput = findViewById(R.id.main_factor_quantity_field);
        priceField = findViewById(R.id.main_factor_price_field);
        priceField.setOnFocusChangeListener(createPriceFocusListener(priceField, 999999));
        summaryLabel = findViewById(R.id.factor_subtotal_value);

        optionsLayoutA = findViewById(R.id.main_factor_first_option_section);
        distanceKmInput = findViewById(R.id.main_factor_price_a);
        entryCostInput = findViewById(R.id.main_factor_price_b);
        costOf10MnInput = findViewById(R.id.main_factor_price_c);
        stoppingTimeMnInput = findViewById(R.id.main_factor_price_d);
        costOfKmInput = findViewById(R.id.main_factor_price_e);
        subtotalLabel = findViewById(R.id.a_option);
        discountLabel = findViewById(R.id.b_option);
        unitPriceLabel = findViewById(R.id.c_option);
        // Header fields feed stage 1, and two of them also set the stage 2 and stage 3 rates:
        // costOf10MnInput gives the 10-minute rate and costOfKmInput the per-km rate.
        distanceKmInput.setOnFocusChangeListener(createPriceFocusListener(distanceKmInput, 9999));
        entryCostInput.setOnFocusChangeListener(createPriceFocusListener(entryCostInput, 99999999));
        costOf10MnInput.setOnFocusChangeListener(createPriceFocusListener(costOf10MnInput, 999999));
        stoppingTimeMnInput.setOnFocusChangeListener(createPriceFocusListener(stoppingTimeMnInput, 999));
        costOfKmInput.setOnFocusChangeListener(createPriceFocusListener(costOfKmInput, 9999999));

        optionCheckA = findViewById(R.id.main_factor_enable_first_option_checkbox);

        optionsLayoutB = findViewById(R.id.main_factor_second_option_section);
        stage2DistanceKmInput = findViewById(R.id.main_factor_operand_one);
        stage2EntryCostInput = findViewById(R.id.main_factor_operand__two);
        stage2StoppingTimeMnInput = findViewById(R.id.main_factor_operand_three);
        grossLabel = findViewById(R.id.e_option);
        ratioLabel = findViewById(R.id.d_option);
        amountLabel = findViewById(R.id.h_option);
        unitLabel = findViewById(R.id.g_option);
        quantityLabel = findViewById(R.id.f_option);
        optionsLayoutB.setVisibility(View.GONE);


        optionCheckB = findViewById(R.id.main_factor_enable_second_option_checkbox);
        optionsLayoutC = findViewById(R.id.main_factor_subhead_section);

        stage3DistanceKmInput = findViewById(R.id.main_factor_extra_operand_a);
        stage3EntryCostInput = findViewById(R.id.main_factor_extra_operand_b);
        stage3StoppingTimeMnInput = findViewById(R.id.main_factor_extra_operand_c);

        rowTotalLabel = findViewById(R.id.extra_option_e);
        extraLabel = findViewById(R.id.extra_option_d);
        wageLabel = findViewById(R.id.extra_option_f);
        baseLabel = findViewById(R.id.extra_option_h);
        feeLabel = findViewById(R.id.extra_option_g);
        lineTotalLabel = findViewById(R.id.extra_option_i);
        netLabel = findViewById(R.id.extra_option_j);
        taxLabel = findViewById(R.id.extra_option_k);

        // replaces the listener set on priceField above
        priceField.setOnFocusChangeListener(createPriceFocusListener(priceField, 99999999));
        // Stage 2 and stage 3 fields use the same caps as the matching header fields. They have no
        // rate fields of their own.
        stage2DistanceKmInput.setOnFocusChangeListener(createOptionFocusListener(stage2DistanceKmInput, 9999));
        stage2EntryCostInput.setOnFocusChangeListener(createOptionFocusListener(stage2EntryCostInput, 99999999));
        stage2StoppingTimeMnInput.setOnFocusChangeListener(createOptionFocusListener(stage2StoppingTimeMnInput, 999));

        stage3DistanceKmInput.setOnFocusChangeListener(createExtraFocusListener(stage3DistanceKmInput, 9999));
        stage3EntryCostInput.setOnFocusChangeListener(createExtraFocusListener(stage3EntryCostInput, 99999999));
        stage3StoppingTimeMnInput.setOnFocusChangeListener(createExtraFocusListener(stage3StoppingTimeMnInput, 999));


        optionsLayoutC.setVisibility(View.GONE);

    }

    /**
     * Runs on every focus change, gained or lost, because the focused flag is not read. It
     * reformats the field and gives it a fresh PriceTextWatcher.
     */
    class PriceFocusListener implements View.OnFocusChangeListener {
        final Activity_Factor_Move activity;
        final EditText editText;
        final int maxValue;
        PriceTextWatcher attachedWatcher;

        PriceFocusListener(Activity_Factor_Move activity, EditText editText, int maxValue) {
            this.activity = activity;
            this.editText = editText;
            this.maxValue = maxValue;
        }

        @Override
        public void onFocusChange(View view, boolean focused) {
            Activity_Factor_Move.this.currentPriceText = Activity_Facctor_Fix.normalizeDigits(this.editText.getText().toString());


            // Text other than "" or "0" is regrouped: typing "1234567" and leaving shows "1 234
            // 567". The two blank states swap through defaultValueFor.
            editText.setText(!currentPriceText.equals("") && !currentPriceText.equals("0")
                    ? formatNumber(parseAmount(currentPriceText)) : defaultValueFor(currentPriceText));
            // The setText above fires while the previous watcher is still attached, so totals are
            // recomputed from the reformatted text. Only then is that watcher swapped for the new
            // one, keeping one watcher per field. On the first focus change there is no watcher
            // yet, so nothing is recomputed until the user types.
            PriceTextWatcher watcher = new PriceTextWatcher(this);
            editText.removeTextChangedListener(attachedWatcher);
            attachedWatcher = watcher;
            editText.addTextChangedListener(watcher);

        }
    }

    /**
     * Follows the same steps as PriceFocusListener, but attaches an ExtraTextWatcher, which feeds
     * stage 3.
     */
    class ExtraFocusListener implements View.OnFocusChangeListener {
        final Activity_Factor_Move activity;
        final EditText editText;
        final int maxValue;
        ExtraTextWatcher attachedWatcher;

        ExtraFocusListener(Activity_Factor_Move activity, EditText editText, int maxValue) {
            this.activity = activity;
            this.editText = editText;
            this.maxValue = maxValue;

        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            Activity_Factor_Move.this.currentPriceText = Activity_Facctor_Fix.normalizeDigits(this.editText.getText().toString());


            editText.setText(!currentPriceText.equals("") && !currentPriceText.equals("0")
                    ? formatNumber(parseAmount(currentPriceText)) : defaultValueFor(currentPriceText));
            ExtraTextWatcher watcher = new ExtraTextWatcher(this);
            editText.removeTextChangedListener(attachedWatcher);
            attachedWatcher = watcher;
            editText.addTextChangedListener(watcher);


        }
    }

    /**
     * Follows the same steps as PriceFocusListener, but attaches an OptionTextWatcher, which feeds
     * stage 2.
     */
    class OptionFocusListener implements View.OnFocusChangeListener {
        final Activity_Factor_Move activity;
        final EditText editText;
        final int maxValue;
        OptionTextWatcher attachedWatcher;

        OptionFocusListener(Activity_Factor_Move activity, EditText editText, int maxValue) {
            this.activity = activity;
            this.editText = editText;
            this.maxValue = maxValue;
        }

        @Override
        public void onFocusChange(View view, boolean focused) {
            Activity_Factor_Move.this.currentPriceText = Activity_Facctor_Fix.normalizeDigits(this.editText.getText().toString());


            editText.setText(!currentPriceText.equals("") && !currentPriceText.equals("0")
                    ? formatNumber(parseAmount(currentPriceText)) : defaultValueFor(currentPriceText));
            OptionTextWatcher watcher = new OptionTextWatcher(this);
            editText.removeTextChangedListener(attachedWatcher);
            attachedWatcher = watcher;
            editText.addTextChangedListener(watcher);

        }
    }

    /**
     * Recalculates option A from its three operand fields plus costOf10MnInput and costOfKmInput,
     * then refreshes the item totals. Any value over maxValue empties the field.
     */
    class OptionTextWatcher implements TextWatcher {
        final OptionFocusListener focusListener;

        OptionTextWatcher(OptionFocusListener focusListener) {
            this.focusListener = focusListener;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The field's own normalized text drives the checks. s only decides whether any text
            // is present.
            Activity_Factor_Move.this.currentPriceText = "";
            Activity_Factor_Move.this.currentPriceText = Activity_Facctor_Fix.normalizeDigits(this.focusListener.editText.getText().toString());

            if (s.length() != 0 && !currentPriceText.equals("")) {

                // This is the same cap check as in PriceTextWatcher. After an over-cap value
                // empties the field, execution continues into the recompute below, which now reads
                // that field as 0.
                if (Long.parseLong(("0" + currentPriceText).replace(" ", "")) > focusListener.maxValue) {
                    new ToastBuilder(focusListener.activity.getString(R.string.vmndb), ToastBuilder.altBackgroundColor, ToastBuilder.altIconRes, focusListener.activity).show(focusListener.activity.getLayoutInflater(), focusListener.activity.submitButton);

                    focusListener.editText.setText("");


                }


                if (itemModel != null) {

                    // A new model is built on each change. It takes the per-km and 10-minute rates
                    // from the header fields, and distance, stopping time and entry cost from the
                    // stage 2 fields.
                    Activity_Factor_Move.this.optionModelA = new Task.OptionModel();
                    optionModelA.setCostOfKm(parseAmount(costOfKmInput.getText().toString()));
                    optionModelA.setCostOf10Mn(parseAmount(costOf10MnInput.getText().toString()));
                    optionModelA.setStoppingTimeMn(parseAmount(stage2StoppingTimeMnInput.getText().toString()));
                    optionModelA.setDistanceKm(parseAmount(stage2DistanceKmInput.getText().toString()));
                    optionModelA.setEntryCost(parseAmount(stage2EntryCostInput.getText().toString()));

                    unitLabel.setText(formatNumber(optionModelA.calculateTotal()));
                    grossLabel.setText(formatNumber(optionModelA.calculateTax()));
                    quantityLabel.setText(formatNumber(optionModelA.getCostOfKm()));

                    itemModel.setStages2(optionModelA);


                    // netLabel, lineTotalLabel and taxLabel are shared by all three watchers. They
                    // show itemModel's totals over every stage set so far, so the last watcher to
                    // fire decides what they show.
                    netLabel.setText(formatNumber(itemModel.calculateTotal()));
                    lineTotalLabel.setText(formatNumber(itemModel.calculateGrandTotal()));
                    taxLabel.setText(formatNumber(itemModel.calculateTax()));


                }


            }


        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    }

    /**
     * The stage 3 counterpart of OptionTextWatcher. It rebuilds optionModelB from the stage 3
     * fields and the header rates, fills baseLabel, wageLabel and feeLabel, and then refreshes the
     * shared item totals.
     */
    class ExtraTextWatcher implements TextWatcher {
        final ExtraFocusListener focusListener;

        ExtraTextWatcher(ExtraFocusListener focusListener) {
            this.focusListener = focusListener;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            Activity_Factor_Move.this.currentPriceText = "";
            Activity_Factor_Move.this.currentPriceText = Activity_Facctor_Fix.normalizeDigits(this.focusListener.editText.getText().toString());
            if (s.length() != 0 && !currentPriceText.equals("")) {

                // The cap check works as in the other watchers: an over-cap value is emptied, and
                // the recompute then reads it as 0.
                if (Long.parseLong(("0" + currentPriceText).replace(" ", "")) > focusListener.maxValue) {
                    new ToastBuilder(focusListener.activity.getString(R.string.vmndb), ToastBuilder.altBackgroundColor, ToastBuilder.altIconRes, focusListener.activity).show(focusListener.activity.getLayoutInflater(), focusListener.activity.submitButton);

                    focusListener.editText.setText("");


                }


                if (itemModel != null) {

                    // The per-km and 10-minute rates come from the header fields, as in option A,
                    // so a change to a header rate reaches stage 3 only when a stage 3 field
                    // changes again.
                    Activity_Factor_Move.this.optionModelB = new Task.OptionModel();
                    optionModelB.setCostOf10Mn(parseAmount(costOf10MnInput.getText().toString()));
                    optionModelB.setStoppingTimeMn(parseAmount(stage3StoppingTimeMnInput.getText().toString()));
                    optionModelB.setDistanceKm(parseAmount(stage3DistanceKmInput.getText().toString()));
                    optionModelB.setEntryCost(parseAmount(stage3EntryCostInput.getText().toString()));
                    optionModelB.setCostOfKm(parseAmount(costOfKmInput.getText().toString()));

                    baseLabel.setText(formatNumber(optionModelB.calculateTotal()));
                    wageLabel.setText(formatNumber(optionModelB.calculateTax()));
                    feeLabel.setText(formatNumber(optionModelB.getCostOfKm()));

                    itemModel.setStages3(optionModelB);

                    netLabel.setText(formatNumber(itemModel.calculateTotal()));
                    lineTotalLabel.setText(formatNumber(itemModel.calculateGrandTotal()));
                    taxLabel.setText(formatNumber(itemModel.calculateTax()));


                }


            }


        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    }

    /**
     * Attached to the header, price and discount fields. On each change it updates the item's own
     * costs and stage 1, then refreshes the header labels and the item totals.
     */
    class PriceTextWatcher implements TextWatcher {
        final PriceFocusListener focusListener;

        PriceTextWatcher(PriceFocusListener focusListener) {
            this.focusListener = focusListener;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            Activity_Factor_Move.this.currentPriceText = "";
            Activity_Factor_Move.this.currentPriceText = Activity_Facctor_Fix.normalizeDigits(this.focusListener.editText.getText().toString());

            if (s.length() != 0 && !currentPriceText.equals("")) {

                // The amount is parsed as long, so a value beyond int range is still checked
                // before parseAmount reads it; the leading 0 reads blank text as 0. Values above
                // the field's maxValue show a toast and empty the field. That setText re-enters
                // this method with empty text, and the length check above skips it.
                if (Long.parseLong(("0" + currentPriceText).replace(" ", "")) > focusListener.maxValue) {
                    new ToastBuilder(focusListener.activity.getString(R.string.vmndb), ToastBuilder.altBackgroundColor, ToastBuilder.altIconRes, focusListener.activity).show(focusListener.activity.getLayoutInflater(), focusListener.activity.submitButton);

                    focusListener.editText.setText("");


                }


                if (itemModel != null) {

                    // The car ready cost and entry cost are read from discountField and priceField
                    // on every change, whichever field is being edited.
                    itemModel.setCarReadyCost(parseAmount(discountField.getText().toString()));
                    itemModel.setEntryCost(parseAmount(priceField.getText().toString()));


                    itemModel.setEntryCost(parseAmount(priceField.getText().toString()));


                    // The header model is rebuilt from all five header fields on every keystroke in
                    // any price-type field. Each label therefore always reflects the current
                    // contents of every field, not only the one being edited.
                    headerModel.setCostOf10Mn(parseAmount(costOf10MnInput.getText().toString()));
                    headerModel.setCostOfKm(parseAmount(costOfKmInput.getText().toString()));
                    headerModel.setStoppingTimeMn(parseAmount(stoppingTimeMnInput.getText().toString()));
                    headerModel.setDistanceKm(parseAmount(distanceKmInput.getText().toString()));
                    headerModel.setEntryCost(parseAmount(entryCostInput.getText().toString()));


                    // rowTotalLabel and ratioLabel both show stage 1's grand total. discountLabel
                    // is written twice, and the formatted per-km rate set last is what stays on
                    // screen.
                    rowTotalLabel.setText(formatNumber(headerModel.calculateGrandTotal()));
                    discountLabel.setText(headerModel.getCostOfKm() + "");
                    ratioLabel.setText(formatNumber(headerModel.calculateGrandTotal()));
                    amountLabel.setText(formatNumber(headerModel.getStoppingTimeMn()));
                    extraLabel.setText(formatNumber(headerModel.getStoppingTimeMn()));
                    unitPriceLabel.setText(formatNumber(headerModel.calculateTotal()));
                    subtotalLabel.setText(formatNumber(headerModel.calculateTax()));
                    discountLabel.setText(formatNumber(headerModel.getCostOfKm()));

                    // This passes the same headerModel instance that itemModel already holds. The
                    // totals below then include stage 1's new values.
                    itemModel.setStages1(headerModel);

                    netLabel.setText(formatNumber(itemModel.calculateTotal()));
                    lineTotalLabel.setText(formatNumber(itemModel.calculateGrandTotal()));
                    taxLabel.setText(formatNumber(itemModel.calculateTax()));


                }


            }


        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    }


}
