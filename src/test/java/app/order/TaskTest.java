package app.order;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The totals the invoices rest on, on worked numbers, where the forms' own tests don't reach. */
public class TaskTest {
    /**
     * The argument order differs from the helper in TaskJsonTest: costOf10Mn comes second and
     * distanceKm fourth.
     */
    private static Task.OptionModel option(int entryCost, int costOf10Mn, int stoppingTimeMn, int distanceKm, int costOfKm) {
        Task.OptionModel option = new Task.OptionModel();
        option.setEntryCost(entryCost);
        option.setCostOf10Mn(costOf10Mn);
        option.setStoppingTimeMn(stoppingTimeMn);
        option.setDistanceKm(distanceKm);
        option.setCostOfKm(costOfKm);
        return option;
    }

    @Test
    public void towingItemAddsItsStagesAndTaxesOnlyTheEntryCostOfItsOwnAmounts() {
        Task.ItemModel item = new Task.ItemModel();
        item.setStages1(option(100, 3, 25, 2, 5));
        item.setStages2(option(50, 0, 0, 0, 0));
        item.setEntryCost(10);
        item.setCarReadyCost(5);
        item.setMovingReadyCost(7);
        // 188 fits 100 + 50 + 10 + 5 + 7 = 172, plus 2 km × 5 = 10, plus 3 for each whole 10 of
        // the 25 minutes = 6.
        assertEquals(188, item.calculateTotal());
        assertEquals(14, item.calculateTax());
        item.setStages3(option(30, 0, 0, 0, 0));
        assertEquals(218, item.calculateTotal());
        assertEquals(16, item.calculateTax());
        // The grand total is the total plus the tax: 218 + 16 = 234.
        assertEquals(234, item.calculateGrandTotal());
    }

    @Test
    public void factorTakesTheTowingItemOverTheRepairAndKeepsItsLastValues() {
        Task.BasicFactor repair = new Task.BasicFactor();
        repair.setEntryCost(20);
        repair.setDebuggingCost(10);
        repair.setFixing(5);
        repair.setPartsCost(15);
        repair.setDistanceKm(4);
        repair.setCostOfKm(10);
        Task.Factor factor = new Task.Factor();
        assertEquals(0, factor.calculateSubtotal());
        factor.setBasicFactor(repair);
        // 90 fits 20 + 10 + 5 + 15 = 50, plus 4 km × 10 = 40.
        assertEquals(90, factor.calculateSubtotal());
        assertEquals(6, factor.calculateTax());
        Task.ItemModel towing = new Task.ItemModel();
        towing.setStages1(option(100, 3, 25, 2, 5));
        factor.setItemModel(towing);
        // Once a towing item is set, the subtotal is the item's 116 (100 + 10 + 6), not that added
        // to the repair's 90.
        assertEquals(116, factor.calculateSubtotal());
        assertEquals(10, factor.calculateTax());
        factor.setBasicFactor(null);
        factor.setItemModel(null);
        // Clearing both parts leaves the last subtotal in place rather than dropping it to 0.
        assertEquals(116, factor.calculateSubtotal());
    }
}
