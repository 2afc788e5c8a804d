package com.jalvelor.android.emdad.operator.activityes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jalvelor.android.emdad.operator.Host;
import com.jalvelor.android.emdad.operator.R;

import backend.Backend;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 11: the repair invoice, opened from the current task. */
@RunWith(RobolectricTestRunner.class)
public class Activity_Facctor_FixTest {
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

    private static EditText field(Activity_Facctor_Fix form, int id) {
        return form.findViewById(id);
    }

    private static String text(Activity_Facctor_Fix form, int id) {
        return ((TextView) form.findViewById(id)).getText().toString();
    }

    @Test
    public void filledFormShowsLiveTotalsAndIsSubmittedWithTheTask() throws Exception {
        Activity_Facctor_Fix form = Host.open(Activity_Facctor_Fix.class, Host.pickInvoice(R.id.btn_factor_fix));
        assertEquals(View.GONE, form.findViewById(R.id.noteField).getVisibility());
        Host.type(field(form, R.id.titlefield), "Hosseini");
        Host.type(field(form, R.id.codefield), "repaired");
        Host.type(field(form, R.id.addressFactor), "Navab Highway");
        Host.type(field(form, R.id.referenceFactorNumber), "R-4");
        Host.type(field(form, R.id.productFactor), "belt");
        Host.type(field(form, R.id.unitPriceFactor), "12");
        Host.type(field(form, R.id.totalPriceFactor), "3");
        form.findViewById(R.id.extraInfoCheckBox).performClick();
        Host.type(field(form, R.id.firstcountfactor), "۱۰");
        Host.type(field(form, R.id.secondcountfactor), "4");
        Host.type(field(form, R.id.thirdcountfactor), "20");
        Host.type(field(form, R.id.fourthcountfactor), "10");
        Host.type(field(form, R.id.fifthcountfactor), "5");
        Host.type(field(form, R.id.sixthcountfactor), "15");
        Host.type(field(form, R.id.seventhcountfactor), "new belt");
        field(form, R.id.titlefield).requestFocus();
        assertEquals("90", text(form, R.id.totalOutput));
        assertEquals("6", text(form, R.id.taxOuput));
        assertEquals("96", text(form, R.id.discountOutput));

        form.findViewById(R.id.submitFactorButton).performClick();
        Intent main = Host.nextStarted();
        assertEquals(Activity_Main.class.getName(), main.getComponent().getClassName());
        assertEquals("8001", main.getAction());
        Host.waitFor(form, () -> backend.invoiceOf("1005") != null);
        assertEquals("1", backend.factorTypeOf("1005"));
        JSONObject data = new JSONObject(backend.invoiceOf("1005")).getJSONObject("Factor").getJSONObject("Data");
        assertEquals(10, data.getInt("CostOfKM"));
        assertEquals(4, data.getInt("DistanceKM"));
        assertEquals(15, data.getInt("PartsCost"));
        assertEquals("new belt", data.getString("Description"));
        assertEquals(96, data.getInt("CostofAll"));
    }

    @Test
    public void persianDigitsAreReadAsAsciiDigits() {
        assertEquals("1234567890 12", Activity_Facctor_Fix.normalizeDigits("۱۲۳۴۵۶۷۸۹۰ 12"));
        assertEquals("1234567890 12", Activity_Factor_Cancel.toEnglishDigits("۱۲۳۴۵۶۷۸۹۰ 12"));
    }

    @Test
    public void fillLocksTheReferenceLimitsEachCountAndChecksZerosBeforeEmptyFields() throws Exception {
        JSONObject task = new JSONObject().put("TaskId", "1001").put("LastName", "Karimi").put("ShortDescription", "repair")
                .put("Description", "Azadi Street").put("CarModel", "REF-2")
                .put("CarId", new JSONObject().put("First2", 3).put("Letter", "belt").put("Last3", 12).put("IR", 1));
        Activity_Facctor_Fix form = Host.open(Activity_Facctor_Fix.class, new Intent().putExtra("fullinfo", task.toString()));
        assertEquals("Karimi", text(form, R.id.titlefield));
        assertEquals("repair", text(form, R.id.codefield));
        assertEquals("Azadi Street", text(form, R.id.addressFactor));
        assertEquals("REF-2", text(form, R.id.referenceFactorNumber));
        assertFalse(form.findViewById(R.id.referenceFactorNumber).isEnabled());
        assertEquals("3", text(form, R.id.totalPriceFactor));
        assertEquals("belt", text(form, R.id.productFactor));
        assertEquals("12", text(form, R.id.unitPriceFactor));
        assertEquals("1", text(form, R.id.countFactor));

        Host.type(field(form, R.id.secondcountfactor), "10000");
        assertEquals(form.getString(R.string.countoverload), Host.toastText());
        assertEquals("", text(form, R.id.secondcountfactor));

        Host.type(field(form, R.id.titlefield), "");
        form.findViewById(R.id.submitFactorButton).performClick();
        assertEquals(form.getString(R.string.incompletefields1), Host.toastText());
        int[] counts = {R.id.firstcountfactor, R.id.secondcountfactor, R.id.thirdcountfactor, R.id.fourthcountfactor,
                R.id.fifthcountfactor, R.id.sixthcountfactor, R.id.seventhcountfactor};
        for (int count : counts) Host.type(field(form, count), "5");
        form.findViewById(R.id.submitFactorButton).performClick();
        assertEquals(form.getString(R.string.incompletefields2), Host.toastText());
        assertNull(Host.nextStarted());
    }
}
