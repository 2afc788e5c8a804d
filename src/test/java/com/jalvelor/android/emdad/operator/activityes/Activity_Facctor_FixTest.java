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

/** The repair invoice, opened from the current task. */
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

    @Test
    public void filledFormShowsLiveTotalsAndIsSubmittedWithTheTask() throws Exception {
        Activity_Facctor_Fix form = Host.open(Activity_Facctor_Fix.class, Host.pickInvoice(R.id.btn_factor_fix));
        // The note field shows the task's phone number, which is sent again as PhoneNumber.
        assertEquals("09351230005", Host.text(form, R.id.noteField));
        Host.type(form.findViewById(R.id.titlefield), "Hosseini");
        Host.type(form.findViewById(R.id.codefield), "repaired");
        Host.type(form.findViewById(R.id.addressFactor), "Navab Highway");
        Host.type(form.findViewById(R.id.referenceFactorNumber), "R-4");
        Host.type(form.findViewById(R.id.productFactor), "belt");
        Host.type(form.findViewById(R.id.unitPriceFactor), "12");
        Host.type(form.findViewById(R.id.totalPriceFactor), "3");
        form.findViewById(R.id.extraInfoCheckBox).performClick();
        // Persian digits are accepted: this count is sent as CostOfKM 10.
        Host.type(form.findViewById(R.id.firstcountfactor), "۱۰");
        Host.type(form.findViewById(R.id.secondcountfactor), "4");
        Host.type(form.findViewById(R.id.thirdcountfactor), "20");
        Host.type(form.findViewById(R.id.fourthcountfactor), "10");
        Host.type(form.findViewById(R.id.fifthcountfactor), "5");
        Host.type(form.findViewById(R.id.sixthcountfactor), "15");
        Host.type(form.findViewById(R.id.seventhcountfactor), "new belt");
        // Focus leaves the last field before the totals are read.
        form.findViewById(R.id.titlefield).requestFocus();
        assertEquals("90", Host.text(form, R.id.totalOutput));
        assertEquals("6", Host.text(form, R.id.taxOuput));
        // The third output is the sum of the other two: 90 + 6 = 96, the CostofAll sent.
        assertEquals("96", Host.text(form, R.id.discountOutput));

        // "1" is the factor type the backend keeps for this form.
        JSONObject data = Host.submitInvoice(form, R.id.submitFactorButton, backend, "1");
        assertEquals(10, data.getInt("CostOfKM"));
        assertEquals(4, data.getInt("DistanceKM"));
        assertEquals(15, data.getInt("PartsCost"));
        assertEquals("new belt", data.getString("Description"));
        assertEquals(96, data.getInt("CostofAll"));
        assertEquals("09351230005", new JSONObject(backend.invoiceOf("1005")).getString("PhoneNumber"));
    }

    @Test
    public void anOverlongCountIsClearedAndABlankQuantityIsSentAsZero() throws Exception {
        Activity_Facctor_Fix form = Host.open(Activity_Facctor_Fix.class, Host.pickInvoice(R.id.btn_factor_fix));
        // An 11-digit count is refused with a toast and the field is emptied.
        Host.type(form.findViewById(R.id.firstcountfactor), "12345678901");
        assertEquals(form.getString(R.string.countoverload), Host.toastText());
        assertEquals("", Host.text(form, R.id.firstcountfactor));
        int[] fields = {R.id.titlefield, R.id.codefield, R.id.addressFactor, R.id.referenceFactorNumber,
                R.id.productFactor, R.id.unitPriceFactor, R.id.totalPriceFactor, R.id.firstcountfactor, R.id.secondcountfactor, R.id.thirdcountfactor, R.id.fourthcountfactor, R.id.fifthcountfactor,
                R.id.sixthcountfactor, R.id.seventhcountfactor};
        for (int field : fields) Host.type(form.findViewById(field), "5");
        // A blank quantity is still submitted, as CarId IR 0.
        Host.type(form.findViewById(R.id.countFactor), "");

        Host.submitInvoice(form, R.id.submitFactorButton, backend, "1");
        assertEquals(0, new JSONObject(backend.invoiceOf("1005")).getJSONObject("CarId").getInt("IR"));
    }

    @Test
    public void persianDigitsAreReadAsAsciiDigits() {
        // Both forms turn Persian digits into ASCII ones and leave everything else, spaces and
        // ASCII digits included, as it is.
        assertEquals("1234567890 12", Activity_Facctor_Fix.normalizeDigits("۱۲۳۴۵۶۷۸۹۰ 12"));
        assertEquals("1234567890 12", Activity_Factor_Cancel.toEnglishDigits("۱۲۳۴۵۶۷۸۹۰ 12"));
    }

    @Test
    public void fillLocksTheReferenceLimitsEachCountAndChecksZerosBeforeEmptyFields() throws Exception {
        // The task's CarId fills four fields: First2 the total price, Letter the product, Last3
        // the unit price, IR the count.
        JSONObject task = new JSONObject().put("TaskId", "1001").put("LastName", "Karimi").put("ShortDescription", "repair")
                .put("Description", "Azadi Street").put("CarModel", "REF-2")
                .put("CarId", new JSONObject().put("First2", 3).put("Letter", "belt").put("Last3", 12).put("IR", 1));
        Activity_Facctor_Fix form = Host.open(Activity_Facctor_Fix.class, new Intent().putExtra("fullinfo", task.toString()));
        assertEquals("Karimi", Host.text(form, R.id.titlefield));
        assertEquals("repair", Host.text(form, R.id.codefield));
        assertEquals("Azadi Street", Host.text(form, R.id.addressFactor));
        assertEquals("REF-2", Host.text(form, R.id.referenceFactorNumber));
        // The reference is filled from CarModel and cannot be edited.
        assertFalse(form.findViewById(R.id.referenceFactorNumber).isEnabled());
        assertEquals("3", Host.text(form, R.id.totalPriceFactor));
        assertEquals("belt", Host.text(form, R.id.productFactor));
        assertEquals("12", Host.text(form, R.id.unitPriceFactor));
        assertEquals("1", Host.text(form, R.id.countFactor));

        // The second count refuses even a 5-digit value.
        Host.type(form.findViewById(R.id.secondcountfactor), "10000");
        assertEquals(form.getString(R.string.countoverload), Host.toastText());
        assertEquals("", Host.text(form, R.id.secondcountfactor));

        // Counts are checked before other fields: with counts blank the first message shows
        // although the title is blank too; with counts filled, the second message is for the
        // title.
        Host.type(form.findViewById(R.id.titlefield), "");
        form.findViewById(R.id.submitFactorButton).performClick();
        assertEquals(form.getString(R.string.incompletefields1), Host.toastText());
        int[] counts = {R.id.firstcountfactor, R.id.secondcountfactor, R.id.thirdcountfactor, R.id.fourthcountfactor,
                R.id.fifthcountfactor, R.id.sixthcountfactor, R.id.seventhcountfactor};
        for (int count : counts) Host.type(form.findViewById(count), "5");
        form.findViewById(R.id.submitFactorButton).performClick();
        assertEquals(form.getString(R.string.incompletefields2), Host.toastText());
        // Neither refused submit started a screen.
        assertNull(Host.nextStarted());
    }
}
