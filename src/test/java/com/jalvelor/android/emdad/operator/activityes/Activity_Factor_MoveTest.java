package com.jalvelor.android.emdad.operator.activityes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import com.jalvelor.android.emdad.operator.Host;
import com.jalvelor.android.emdad.operator.R;

import backend.Backend;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The towing invoice, opened from the current task. */
@RunWith(RobolectricTestRunner.class)
public class Activity_Factor_MoveTest {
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
        Activity_Factor_Move form = Host.open(Activity_Factor_Move.class, Host.pickInvoice(R.id.btn_factor_move));
        assertEquals("09351230005", Host.text(form, R.id.main_factor_status_field));
        Host.type(form.findViewById(R.id.main_factor_customer_field), "Hosseini");
        Host.type(form.findViewById(R.id.main_factor_invoice_number_field), "F-12");
        Host.type(form.findViewById(R.id.main_factor_date_field), "1405/09/21");
        Host.type(form.findViewById(R.id.main_factor_remarks_field), "towed");
        Host.type(form.findViewById(R.id.main_factor_car_city), "10");
        Host.type(form.findViewById(R.id.main_factor_car_number), "456");
        Host.type(form.findViewById(R.id.main_factor_car_alpha), "J");
        Host.type(form.findViewById(R.id.main_factor_car_category), "23");
        Host.type(form.findViewById(R.id.main_factor_quantity_field), "one car");
        Host.type(form.findViewById(R.id.main_factor_price_field), "10");
        Host.type(form.findViewById(R.id.main_factor_discount_field), "5");
        Host.type(form.findViewById(R.id.main_factor_price_a), "2");
        Host.type(form.findViewById(R.id.main_factor_price_b), "۱۰۰");
        Host.type(form.findViewById(R.id.main_factor_price_c), "3");
        Host.type(form.findViewById(R.id.main_factor_price_d), "25");
        Host.type(form.findViewById(R.id.main_factor_price_e), "5");
        assertEquals("116", Host.text(form, R.id.c_option));
        assertEquals("10", Host.text(form, R.id.a_option));
        assertEquals("126", Host.text(form, R.id.d_option));
        assertEquals("131", Host.text(form, R.id.extra_option_j));
        assertEquals("141", Host.text(form, R.id.extra_option_i));
        assertEquals("10", Host.text(form, R.id.extra_option_k));

        JSONObject data = Host.submitInvoice(form, R.id.main_factor_submit_button, backend, "0");
        assertEquals(10, data.getInt("EntryCost"));
        assertEquals("one car", data.getString("InitializingGettingCarReadyDescription"));
        JSONObject stage = data.getJSONObject("Stages1");
        assertEquals(100, stage.getInt("EntryCost"));
        assertEquals(25, stage.getInt("StoppingTimeMN"));
        assertEquals(126, stage.getInt("CostofAll"));
        assertEquals("09351230005", new JSONObject(backend.invoiceOf("1005")).getString("PhoneNumber"));
    }

    @Test
    public void fillLocksTheRemarksLimitsEachAmountAndChecksInTheCodesOrder() throws Exception {
        JSONObject task = new JSONObject().put("TaskId", "1001").put("LastName", "Karimi").put("ShortDescription", "F-1")
                .put("Description", "1405/09/21").put("CarModel", "REF-3")
                .put("CarId", new JSONObject().put("First2", 23).put("Letter", "J").put("Last3", 456).put("IR", 10));
        Activity_Factor_Move form = Host.open(Activity_Factor_Move.class, new Intent().putExtra("fullinfo", task.toString()));
        assertEquals("Karimi", Host.text(form, R.id.main_factor_customer_field));
        assertEquals("F-1", Host.text(form, R.id.main_factor_invoice_number_field));
        assertEquals("1405/09/21", Host.text(form, R.id.main_factor_date_field));
        assertEquals("REF-3", Host.text(form, R.id.main_factor_remarks_field));
        assertFalse(form.findViewById(R.id.main_factor_remarks_field).isEnabled());
        assertEquals("23", Host.text(form, R.id.main_factor_car_category));
        assertEquals("J", Host.text(form, R.id.main_factor_car_alpha));
        assertEquals("456", Host.text(form, R.id.main_factor_car_number));
        assertEquals("10", Host.text(form, R.id.main_factor_car_city));

        Host.type(form.findViewById(R.id.main_factor_price_d), "1000");
        assertEquals(form.getString(R.string.vmndb), Host.toastText());
        assertEquals("", Host.text(form, R.id.main_factor_price_d));

        Host.type(form.findViewById(R.id.main_factor_customer_field), "");
        form.findViewById(R.id.main_factor_exclude_items_checkbox).performClick();
        form.findViewById(R.id.main_factor_submit_button).performClick();
        assertEquals(form.getString(R.string.vcntbb), Host.toastText());
        int[] items = {R.id.main_factor_item_field_one, R.id.main_factor_item_field_two, R.id.main_factor_item_field_three,
                R.id.main_factor_item_field_four, R.id.main_factor_item_field_five};
        for (int item : items) Host.type(form.findViewById(item), "x");
        form.findViewById(R.id.main_factor_submit_button).performClick();
        assertEquals(form.getString(R.string.viubb), Host.toastText());
        int[] amounts = {R.id.main_factor_quantity_field, R.id.main_factor_price_field, R.id.main_factor_discount_field,
                R.id.main_factor_price_a, R.id.main_factor_price_b, R.id.main_factor_price_c, R.id.main_factor_price_d};
        for (int amount : amounts) Host.type(form.findViewById(amount), "5");
        form.findViewById(R.id.main_factor_submit_button).performClick();
        assertEquals(form.getString(R.string.viubb), Host.toastText());
        Host.type(form.findViewById(R.id.main_factor_price_e), "5");
        form.findViewById(R.id.main_factor_submit_button).performClick();
        assertEquals(form.getString(R.string.vcbb), Host.toastText());
        assertNull(Host.nextStarted());
    }

    @Test
    public void overlongAmountsAreClearedInPriceOptionAndExtraFields() {
        Activity_Factor_Move form = Host.open(Activity_Factor_Move.class);
        form.findViewById(R.id.main_factor_enable_first_option_checkbox).performClick();
        form.findViewById(R.id.main_factor_enable_second_option_checkbox).performClick();
        int[] amounts = {R.id.main_factor_price_field, R.id.main_factor_operand_one, R.id.main_factor_extra_operand_a};
        for (int amount : amounts) {
            Host.type(form.findViewById(amount), "12345678901");
            assertEquals(form.getString(R.string.vmndb), Host.toastText());
            assertEquals("", Host.text(form, amount));
        }
    }
}
