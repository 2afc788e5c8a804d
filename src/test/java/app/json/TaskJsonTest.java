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
    private static Task task(Task.Factor factor) {
        Task task = new Task();
        task.setCustomerName("Shirin");
        task.setOrderNumber("Hosseini");
        task.setCity("1005");
        task.setStatus("towed");
        task.setPhone("0935");
        task.setNote("front axle");
        task.setCode("REF-1");
        Location location = new Location("test");
        location.setLatitude(35.699);
        location.setLongitude(51.39);
        task.setLocation(location);
        Task.CarId car = new Task.CarId();
        car.setCount(23);
        car.setLabel("J");
        car.setRate(456);
        car.setLimit(10);
        task.setDetail(car);
        task.setTotals(factor);
        return task;
    }

    private static Task roundTrip(Task task) {
        return new TaskJsonReader(new TaskJsonWriter(task).toJson().toString()).toTask();
    }

    private static Task.OptionModel option(int base, int quantity, int amount, int rate, int discount) {
        Task.OptionModel option = new Task.OptionModel();
        option.setBase(base);
        option.setQuantity(quantity);
        option.setAmount(amount);
        option.setRate(rate);
        option.setDiscount(discount);
        return option;
    }

    private static void assertSameOption(Task.OptionModel expected, Task.OptionModel actual) {
        assertEquals(expected.getBase(), actual.getBase());
        assertEquals(expected.getQuantity(), actual.getQuantity());
        assertEquals(expected.getAmount(), actual.getAmount());
        assertEquals(expected.getRate(), actual.getRate());
        assertEquals(expected.getDiscount(), actual.getDiscount());
    }

    @Test
    public void repairInvoiceAndTheTaskRoundTrip() {
        Task.BasicFactor repair = new Task.BasicFactor();
        repair.setRate(10);
        repair.setBase(4);
        repair.setDistance(20);
        repair.setSurcharge(10);
        repair.setTip(5);
        repair.setFuelCharge(15);
        repair.setLabel("belt");
        Task.Factor factor = new Task.Factor();
        factor.setPoints(Task.Factor.DEFAULT_LIMIT);
        factor.setFee(repair);
        Task read = roundTrip(task(factor));

        assertEquals("Shirin", read.getCustomerName());
        assertEquals("Hosseini", read.getOrderNumber());
        assertEquals("1005", read.getCity());
        assertEquals("towed", read.getStatus());
        assertEquals("0935", read.getPhone());
        assertEquals("front axle", read.getNote());
        assertEquals("REF-1", read.getCode());
        assertEquals(35.699, read.getLocation().getLatitude(), 0);
        assertEquals(23, read.getDetail().getCount());
        assertEquals("J", read.getDetail().getLabel());
        assertEquals(456, read.getDetail().getRate());
        assertEquals(10, read.getDetail().getLimit());
        Task.BasicFactor back = read.getTotals().getFee();
        assertEquals(Task.Factor.DEFAULT_LIMIT, read.getTotals().getPoints());
        assertEquals(10, back.getRate());
        assertEquals(4, back.getBase());
        assertEquals(20, back.getDistance());
        assertEquals(10, back.getSurcharge());
        assertEquals(5, back.getTip());
        assertEquals(15, back.getFuelCharge());
        assertEquals("belt", back.getLabel());
    }

    @Test
    public void towingInvoicesWithStagesAndWithPoliceDetailsRoundTrip() {
        for (int model : new int[]{Task.Factor.TYPE_STANDARD, Task.Factor.MAX_ITEMS}) {
            Task.ItemModel towing = new Task.ItemModel();
            towing.setBase(option(100, 2, 25, 3, 5));
            towing.setSurcharge(option(50, 4, 30, 3, 5));
            towing.setExtra(option(70, 6, 40, 3, 5));
            towing.setMinutes(10);
            towing.setDistance(5);
            towing.setTip(7);
            towing.setPickup("one car");
            towing.setDropoff("parking");
            if (model == Task.Factor.MAX_ITEMS) {
                Task.ItemModel.ItemDetails police = new Task.ItemModel.ItemDetails();
                police.setAddress("precinct 9");
                police.setName("officer");
                police.setPhone("110");
                police.setCompany("lot 3");
                police.setEmail("row B");
                towing.setParty(police);
            }
            Task.Factor factor = new Task.Factor();
            factor.setPoints(model);
            factor.setFare(towing);
            Task.ItemModel back = roundTrip(task(factor)).getTotals().getFare();

            assertSameOption(towing.getBase(), back.getBase());
            assertSameOption(towing.getSurcharge(), back.getSurcharge());
            assertSameOption(towing.getExtra(), back.getExtra());
            assertEquals(10, back.getMinutes());
            assertEquals(5, back.getDistance());
            assertEquals(7, back.getTip());
            assertEquals("one car", back.getPickup());
            assertEquals("parking", back.getDropoff());
            if (model == Task.Factor.MAX_ITEMS) {
                assertEquals("precinct 9", back.getParty().getAddress());
                assertEquals("officer", back.getParty().getName());
                assertEquals("110", back.getParty().getPhone());
                assertEquals("lot 3", back.getParty().getCompany());
                assertEquals("row B", back.getParty().getEmail());
            } else {
                assertNull(back.getParty());
            }
        }
    }

    @Test
    public void cancellationInvoiceRoundTrips() {
        Task.IntryFactor cancellation = new Task.IntryFactor();
        cancellation.setBase(250);
        cancellation.setCurrency("cash");
        Task.Factor factor = new Task.Factor();
        factor.setPoints(Task.Factor.TYPE_PREMIUM);
        factor.setRate(cancellation);
        Task.Factor back = roundTrip(task(factor)).getTotals();
        assertEquals(Task.Factor.TYPE_PREMIUM, back.getPoints());
        assertEquals(250, back.getRate().getBase());
        assertEquals("cash", back.getRate().getCurrency());
    }

    @Test
    public void textThatIsNotJsonGivesATaskWithItsDefaults() {
        assertNull(new TaskJsonReader("not json").toTask().getCity());
    }
}
