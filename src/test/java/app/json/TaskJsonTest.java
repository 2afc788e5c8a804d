package app.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.location.Location;

import app.order.Task;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What a form builds, TaskJsonWriter writes and TaskJsonReader reads back into the same members. */
@RunWith(RobolectricTestRunner.class)
public class TaskJsonTest {
    /**
     * Every member gets a non-default value, so a member the writer drops or the reader misreads
     * fails its own assertion.
     */
    private static Task task(Task.Factor factor) {
        Task task = new Task();
        task.setName("Shirin");
        task.setLastName("Hosseini");
        task.setTaskId("1005");
        task.setShortDescription("towed");
        task.setPhoneNumber("0935");
        task.setDescription("front axle");
        task.setCarModel("REF-1");
        // Latitude is later compared with a delta of 0, so the written form must keep the double
        // exactly.
        Location location = new Location("test");
        location.setLatitude(35.699);
        location.setLongitude(51.39);
        task.setLocation(location);
        // The plate is split into four parts, and each must come back on its own.
        Task.CarId car = new Task.CarId();
        car.setFirst2(23);
        car.setLetter("J");
        car.setLast3(456);
        car.setIr(10);
        task.setCarId(car);
        task.setFactor(factor);
        return task;
    }

    private static Task roundTrip(Task task) {
        // The JSON is turned into text and parsed again, so only what survives the string form
        // passes.
        return new TaskJsonReader(new TaskJsonWriter(task).toJson().toString()).toTask();
    }

    /**
     * The argument order here is entryCost, distanceKm, stoppingTimeMn, costOf10Mn, costOfKm. It
     * differs from the helper of the same name in TaskTest.
     */
    private static Task.OptionModel option(int entryCost, int distanceKm, int stoppingTimeMn, int costOf10Mn, int costOfKm) {
        Task.OptionModel option = new Task.OptionModel();
        option.setEntryCost(entryCost);
        option.setDistanceKm(distanceKm);
        option.setStoppingTimeMn(stoppingTimeMn);
        option.setCostOf10Mn(costOf10Mn);
        option.setCostOfKm(costOfKm);
        return option;
    }

    /**
     * Members are compared one by one, so a failure points at the member that was lost.
     */
    private static void assertSameOption(Task.OptionModel expected, Task.OptionModel actual) {
        assertEquals(expected.getEntryCost(), actual.getEntryCost());
        assertEquals(expected.getDistanceKm(), actual.getDistanceKm());
        assertEquals(expected.getStoppingTimeMn(), actual.getStoppingTimeMn());
        assertEquals(expected.getCostOf10Mn(), actual.getCostOf10Mn());
        assertEquals(expected.getCostOfKm(), actual.getCostOfKm());
    }

    @Test
    public void repairInvoiceAndTheTaskRoundTrip() {
        Task.BasicFactor repair = new Task.BasicFactor();
        repair.setCostOfKm(10);
        repair.setDistanceKm(4);
        repair.setEntryCost(20);
        repair.setDebuggingCost(10);
        repair.setFixing(5);
        repair.setPartsCost(15);
        repair.setDescription("belt");
        Task.Factor factor = new Task.Factor();
        // The factor model is set along with the part it names, and the reader must return both.
        factor.setFactorModel(Task.Factor.MODEL_BASIC);
        factor.setBasicFactor(repair);
        Task read = roundTrip(task(factor));

        assertEquals("Shirin", read.getName());
        assertEquals("Hosseini", read.getLastName());
        assertEquals("1005", read.getTaskId());
        assertEquals("towed", read.getShortDescription());
        assertEquals("0935", read.getPhoneNumber());
        assertEquals("front axle", read.getDescription());
        assertEquals("REF-1", read.getCarModel());
        assertEquals(35.699, read.getLocation().getLatitude(), 0);
        assertEquals(23, read.getCarId().getFirst2());
        assertEquals("J", read.getCarId().getLetter());
        assertEquals(456, read.getCarId().getLast3());
        assertEquals(10, read.getCarId().getIr());
        Task.BasicFactor back = read.getFactor().getBasicFactor();
        assertEquals(Task.Factor.MODEL_BASIC, read.getFactor().getFactorModel());
        assertEquals(10, back.getCostOfKm());
        assertEquals(4, back.getDistanceKm());
        assertEquals(20, back.getEntryCost());
        assertEquals(10, back.getDebuggingCost());
        assertEquals(5, back.getFixing());
        assertEquals(15, back.getPartsCost());
        assertEquals("belt", back.getDescription());
    }

    @Test
    public void towingInvoicesWithStagesAndWithPoliceDetailsRoundTrip() {
        // The same towing item is written under both models. Only the police model carries item
        // details; under the stages model the details must read back as null.
        for (int model : new int[]{Task.Factor.MODEL_STAGES, Task.Factor.MODEL_POLICE}) {
            Task.ItemModel towing = new Task.ItemModel();
            // The three stages have different entry costs and distances, so stages swapped in
            // writing or reading would fail.
            towing.setStages1(option(100, 2, 25, 3, 5));
            towing.setStages2(option(50, 4, 30, 3, 5));
            towing.setStages3(option(70, 6, 40, 3, 5));
            towing.setEntryCost(10);
            towing.setCarReadyCost(5);
            towing.setMovingReadyCost(7);
            towing.setCarReadyDescription("one car");
            towing.setMovingReadyDescription("parking");
            if (model == Task.Factor.MODEL_POLICE) {
                Task.ItemModel.ItemDetails police = new Task.ItemModel.ItemDetails();
                police.setPrecinct("precinct 9");
                police.setOfficerName("officer");
                police.setOfficerDetails("110");
                police.setParkingName("lot 3");
                police.setParkingDetails("row B");
                towing.setItemDetails(police);
            }
            Task.Factor factor = new Task.Factor();
            factor.setFactorModel(model);
            factor.setItemModel(towing);
            Task.ItemModel back = roundTrip(task(factor)).getFactor().getItemModel();

            assertSameOption(towing.getStages1(), back.getStages1());
            assertSameOption(towing.getStages2(), back.getStages2());
            assertSameOption(towing.getStages3(), back.getStages3());
            assertEquals(10, back.getEntryCost());
            assertEquals(5, back.getCarReadyCost());
            assertEquals(7, back.getMovingReadyCost());
            assertEquals("one car", back.getCarReadyDescription());
            assertEquals("parking", back.getMovingReadyDescription());
            if (model == Task.Factor.MODEL_POLICE) {
                assertEquals("precinct 9", back.getItemDetails().getPrecinct());
                assertEquals("officer", back.getItemDetails().getOfficerName());
                assertEquals("110", back.getItemDetails().getOfficerDetails());
                assertEquals("lot 3", back.getItemDetails().getParkingName());
                assertEquals("row B", back.getItemDetails().getParkingDetails());
            } else {
                assertNull(back.getItemDetails());
            }
        }
    }

    @Test
    public void cancellationInvoiceRoundTrips() {
        Task.IntryFactor cancellation = new Task.IntryFactor();
        cancellation.setIntryCost(250);
        cancellation.setIntryDescription("cash");
        Task.Factor factor = new Task.Factor();
        factor.setFactorModel(Task.Factor.MODEL_INTRY);
        factor.setIntryFactor(cancellation);
        Task.Factor back = roundTrip(task(factor)).getFactor();
        assertEquals(Task.Factor.MODEL_INTRY, back.getFactorModel());
        assertEquals(250, back.getIntryFactor().getIntryCost());
        assertEquals("cash", back.getIntryFactor().getIntryDescription());
    }

    @Test
    public void textThatIsNotJsonGivesATaskWithItsDefaults() {
        // Text that is not JSON gives a Task with its defaults rather than an exception, so the id
        // is null.
        assertNull(new TaskJsonReader("not json").toTask().getTaskId());
    }
}
