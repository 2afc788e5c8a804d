package com.jalvelor.android.emdad.operator.activityes;

import static org.junit.Assert.assertEquals;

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
}
