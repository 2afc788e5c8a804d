package com.jalvelor.android.emdad.operator.activityes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.jalvelor.android.emdad.operator.Host;
import com.jalvelor.android.emdad.operator.R;

import backend.Backend;

import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The cancellation invoice, opened from the current task. */
@RunWith(RobolectricTestRunner.class)
public class Activity_Factor_CancelTest {
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = Host.startBackend();
        Host.grantAllPermissions();
    }

    @After
    public void tearDown() {
        Host.stopBackend(backend);
    }

    @Test
    public void filledFormShowsLiveTotalsAndIsSubmittedWithTheTask() throws Exception {
        Activity_Factor_Cancel form = Host.open(Activity_Factor_Cancel.class, Host.pickInvoice(R.id.btn_factor_cancel));
        // The note field shows the task's phone number, which is sent again as PhoneNumber.
        assertEquals("09351230005", Host.text(form, R.id.factor_cancel_note));
        Host.type(form.findViewById(R.id.factor_cancel_order_number), "Hosseini");
        Host.type(form.findViewById(R.id.factor_cancel_status), "cancelled");
        Host.type(form.findViewById(R.id.factor_cancel_code), "C-7");
        Host.type(form.findViewById(R.id.factor_cancel_reference_code), "R-9");
        form.findViewById(R.id.factor_details_button).performClick();
        Host.type(form.findViewById(R.id.factor_cancel_paym), "3");
        Host.type(form.findViewById(R.id.factor_cancel_retail), "box");
        Host.type(form.findViewById(R.id.factor_cancel_package), "7");
        Host.type(form.findViewById(R.id.factor_rate), "cash");
        // Persian digits are read; totals follow each keystroke.
        Host.type(form.findViewById(R.id.factor_quantity), "۱۲۳۴۵۶۷");
        assertEquals("111 111", Host.text(form, R.id.factor_total_cost));
        // The remainder is the amount plus the total cost: 1 234 567 + 111 111 = 1 345 678.
        assertEquals("1 345 678", Host.text(form, R.id.remainder_2));
        form.findViewById(R.id.factor_rate).requestFocus();
        // Grouping into threes with spaces is applied once the amount field loses focus.
        assertEquals("1 234 567", Host.text(form, R.id.factor_quantity));

        JSONObject data = Host.submitInvoice(form, R.id.factor_submit_button, backend, "1");
        // Sent as a plain number, without the grouping spaces.
        assertEquals(1234567, data.getInt("IntryCost"));
        assertEquals("cash", data.getString("IntryDescription"));
        assertEquals("09351230005", new JSONObject(backend.invoiceOf("1005")).getString("PhoneNumber"));
    }

    @Test
    public void dotGroupingRefocusingAnOverlongAmountAndABlankLimitStillSubmit() throws Exception {
        // The invoice is picked before the locale changes, so only the form runs under it.
        Intent intent = Host.pickInvoice(R.id.btn_factor_cancel);
        Locale locale = Locale.getDefault();
        // A locale grouping with dots; the field still groups with spaces and the amount still
        // parses. Restored in finally for later tests.
        Locale.setDefault(Locale.GERMANY);
        try {
            Activity_Factor_Cancel form = Host.open(Activity_Factor_Cancel.class, intent);
            EditText quantity = form.findViewById(R.id.factor_quantity);
            // 11 digits are refused with a toast and the field is emptied.
            Host.type(quantity, "12345678901");
            assertEquals(form.getString(R.string.toast_invalid_field), Host.toastText());
            assertEquals("", Host.text(form, R.id.factor_quantity));
            // Three rounds of typing and leaving the field.
            for (int i = 0; i < 3; i++) {
                Host.type(quantity, "1234567");
                form.findViewById(R.id.factor_rate).requestFocus();
            }
            assertEquals("1 234 567", Host.text(form, R.id.factor_quantity));
            // Refocusing does not add watchers: one stays on the amount field.
            assertEquals(1, shadowOf(quantity).getWatchers().size());
            int[] fields = {R.id.factor_rate, R.id.factor_cancel_order_number, R.id.factor_cancel_status,
                    R.id.factor_cancel_code, R.id.factor_cancel_reference_code, R.id.factor_cancel_paym,
                    R.id.factor_cancel_retail, R.id.factor_cancel_package};
            for (int field : fields) Host.type(form.findViewById(field), "7");
            // A blank limit field is still submitted, as CarId IR 0.
            Host.type(form.findViewById(R.id.factor_cancel_junk), "");

            JSONObject data = Host.submitInvoice(form, R.id.factor_submit_button, backend, "1");
            assertEquals(1234567, data.getInt("IntryCost"));
            assertEquals(0, new JSONObject(backend.invoiceOf("1005")).getJSONObject("CarId").getInt("IR"));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void fillLocksTheReferenceLimitsTheAmountAndChecksZerosBeforeEmptyFields() throws Exception {
        // CarId fills the form: First2 the package, Last3 the payment, IR the limit field.
        JSONObject task = new JSONObject().put("TaskId", "1001").put("LastName", "Karimi").put("ShortDescription", "open")
                .put("Description", "late").put("CarModel", "REF-1")
                .put("CarId", new JSONObject().put("First2", 7).put("Letter", "box").put("Last3", 3).put("IR", 2));
        Activity_Factor_Cancel form = Host.open(Activity_Factor_Cancel.class, new Intent().putExtra("fullinfo", task.toString()));
        assertEquals("Karimi", Host.text(form, R.id.factor_cancel_order_number));
        assertEquals("late", Host.text(form, R.id.factor_cancel_code));
        assertEquals("REF-1", Host.text(form, R.id.factor_cancel_reference_code));
        // The reference is filled from CarModel and cannot be edited.
        assertFalse(form.findViewById(R.id.factor_cancel_reference_code).isEnabled());
        assertEquals("7", Host.text(form, R.id.factor_cancel_package));
        assertEquals("3", Host.text(form, R.id.factor_cancel_paym));
        assertEquals("2", Host.text(form, R.id.factor_cancel_junk));

        // Even 8 digits are refused for the amount.
        Host.type(form.findViewById(R.id.factor_quantity), "99999999");
        assertEquals(form.getString(R.string.toast_invalid_field), Host.toastText());
        assertEquals("", Host.text(form, R.id.factor_quantity));

        // The amount check comes first: with rate and amount blank the invalid-input message shows
        // although the note is blank too; once they are filled, the required-field message is for
        // the note.
        Host.type(form.findViewById(R.id.factor_cancel_note), "");
        form.findViewById(R.id.factor_submit_button).performClick();
        assertEquals(form.getString(R.string.toast_invalid_input), Host.toastText());
        Host.type(form.findViewById(R.id.factor_rate), "cash");
        Host.type(form.findViewById(R.id.factor_quantity), "250");
        form.findViewById(R.id.factor_submit_button).performClick();
        assertEquals(form.getString(R.string.toast_required_field), Host.toastText());
        // Neither refused submit started a screen.
        assertNull(Host.nextStarted());
    }
}
