package app.order;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The totals the invoices rest on, on worked numbers, where the forms' own tests don't reach. */
public class TaskTest {
    private static Task.OptionModel option(int base, int rate, int amount, int quantity, int discount) {
        Task.OptionModel option = new Task.OptionModel();
        option.setBase(base);
        option.setRate(rate);
        option.setAmount(amount);
        option.setQuantity(quantity);
        option.setDiscount(discount);
        return option;
    }

    @Test
    public void towingItemAddsItsStagesAndTaxesOnlyMinutesOfItsOwnAmounts() {
        Task.ItemModel item = new Task.ItemModel();
        item.setBase(option(100, 3, 25, 2, 5));
        item.setSurcharge(option(50, 0, 0, 0, 0));
        item.setMinutes(10);
        item.setDistance(5);
        item.setTip(7);
        assertEquals(188, item.calculateTotal());
        assertEquals(14, item.calculateFee());
        item.setExtra(option(30, 0, 0, 0, 0));
        assertEquals(218, item.calculateTotal());
        assertEquals(16, item.calculateFee());
        assertEquals(234, item.calculateFare());
    }

    @Test
    public void factorTakesTheTowingItemOverTheRepairAndKeepsItsLastValues() {
        Task.BasicFactor repair = new Task.BasicFactor();
        repair.setDistance(20);
        repair.setSurcharge(10);
        repair.setTip(5);
        repair.setFuelCharge(15);
        repair.setBase(4);
        repair.setRate(10);
        Task.Factor factor = new Task.Factor();
        assertEquals(0, factor.calculateSubtotal());
        factor.setFee(repair);
        assertEquals(90, factor.calculateSubtotal());
        assertEquals(6, factor.calculateTotal());
        Task.ItemModel towing = new Task.ItemModel();
        towing.setBase(option(100, 3, 25, 2, 5));
        factor.setFare(towing);
        assertEquals(116, factor.calculateSubtotal());
        assertEquals(10, factor.calculateTotal());
        factor.setFee(null);
        factor.setFare(null);
        assertEquals(116, factor.calculateSubtotal());
    }
}
