/*
 * Models one task with contact, street, location and car details, plus a Factor that prices it.
 * Factor takes its subtotal and tax from a BasicFactor, an ItemModel, or both. An ItemModel sums
 * up to three OptionModel stages plus flat costs. Each pricing level computes its own 9% tax and
 * truncates it to int, and every calculate method writes its result back into a field, so the
 * stored total and tax reflect the last call. IntryFactor computes its own amount and tax,
 * separate from Factor's subtotal and tax.
 */
package app.order;

import android.location.Location;

/**
 * carModel starts as "0" and every other field starts null, so readers must handle null until the
 * setters run.
 */
public class Task {
    private String carModel = "0";
    private String name;
    /**
     * Held by reference, so changes made to the CarId after setCarId show through getCarId.
     */
    private CarId carId;
    private String description;
    private String lastName;
    private String phoneNumber;
    private String shortDescription;
    /**
     * Null until setFactor runs, so code that prices a task must check it before calling
     * calculateSubtotal or calculateTax.
     */
    private Factor factor;
    /**
     * An android Location, kept as the reference passed to setLocation.
     */
    private Location location;
    private String street;
    private String taskId;


    public String getName() {
        return this.name;
    }

    public CarId getCarId() {
        return this.carId;
    }

    public String getDescription() {
        return this.description;
    }

    public String getPhoneNumber() {
        return this.phoneNumber;
    }

    public Factor getFactor() {
        return this.factor;
    }

    public String getShortDescription() {
        return this.shortDescription;
    }

    public Location getLocation() {
        return this.location;
    }

    public String getLastName() {
        return this.lastName;
    }

    public String getCarModel() {
        return this.carModel;
    }

    public String getStreet() {
        return this.street;
    }

    public String getTaskId() {
        return this.taskId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCarId(CarId carId) {
        this.carId = carId;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setFactor(Factor factor) {
        this.factor = factor;
    }

    public void setShortDescription(String shortDescription) {
        this.shortDescription = shortDescription;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    /**
     * Accepts null, which replaces the "0" default, so getCarModel can then return null.
     */
    public void setCarModel(String carModel) {
        this.carModel = carModel;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    /**
     * All ints start at 0 and letter at null. SearchRepository holds the same type.
     */
    public static class CarId {
        /**
         * These fields are separate parts of one car id, each with its own getter and setter;
         * nothing combines them into one string.
         */
        private int first2;
        private String letter;
        private int ir;
        private int last3;

        public int getFirst2() {
            return this.first2;
        }

        public int getIr() {
            return this.ir;
        }

        public int getLast3() {
            return this.last3;
        }

        public String getLetter() {
            return this.letter;
        }

        /**
         * Stores any int, including negatives or more than two digits, with no range check; setIr
         * and setLast3 behave the same way.
         */
        public void setFirst2(int first2) {
            this.first2 = first2;
        }

        public void setIr(int ir) {
            this.ir = ir;
        }

        public void setLast3(int last3) {
            this.last3 = last3;
        }

        public void setLetter(String letter) {
            this.letter = letter;
        }
    }

    /**
     * Prices from a BasicFactor, an ItemModel, or both. subtotal and tax keep the last computed
     * value.
     */
    public static class Factor {
        /**
         * These are static and non-final, so they are shared by every Factor; Factor itself only
         * stores factorModel and reads none of them.
         */
        public static int MODEL_BASIC = 0;
        public static int MODEL_POLICE = 12;
        public static int MODEL_INTRY = 2;
        public static int MODEL_STAGES = 1;
        private BasicFactor basicFactor = null;
        private ItemModel itemModel = null;
        private IntryFactor intryFactor = null;
        /**
         * Only stored and returned. calculateSubtotal and calculateTax choose their source by
         * which parts are non-null, not by this value.
         */
        private int factorModel;
        private int subtotal = 0;
        private int tax = 0;

        // when both are set, the item model's value replaces the basic factor's
        public int calculateSubtotal() {
            // subtotal is not reset. With neither basicFactor nor itemModel set, the last result (0 at first)
            // comes back.
            if (this.basicFactor != null) {
                // Example: a basic factor totalling 90 with no item model gives 90; if an item
                // model totalling 181 is also set, 90 is overwritten and 181 is returned.
                this.subtotal = this.basicFactor.calculateTotal();
            }
            if (this.itemModel != null) {
                this.subtotal = this.itemModel.calculateTotal();
            }
            return this.subtotal;
        }

        /**
         * The tax is not derived from calculateSubtotal's result. Each part computes its own tax
         * from its own fields, so calling order between the two methods does not matter.
         */
        public int calculateTax() {
            // Same order as calculateSubtotal: the item model's tax overrides the basic factor's.
            // The stored tax is kept when both are null.
            if (this.basicFactor != null) {
                this.tax = this.basicFactor.calculateTax();
            }
            if (this.itemModel != null) {
                this.tax = this.itemModel.calculateTax();
            }
            return this.tax;
        }

        public IntryFactor getIntryFactor() {
            return this.intryFactor;
        }

        public int getFactorModel() {
            return this.factorModel;
        }

        public ItemModel getItemModel() {
            return this.itemModel;
        }

        public BasicFactor getBasicFactor() {
            return this.basicFactor;
        }

        public void setIntryFactor(IntryFactor intryFactor) {
            this.intryFactor = intryFactor;
        }

        public void setFactorModel(int factorModel) {
            this.factorModel = factorModel;
        }

        public void setItemModel(ItemModel itemModel) {
            this.itemModel = itemModel;
        }

        public void setBasicFactor(BasicFactor basicFactor) {
            this.basicFactor = basicFactor;
        }
    }

    /**
     * One priced stage: entryCost, plus costOf10Mn for each whole 10 minutes of stoppingTimeMn,
     * plus costOfKm for each km of distanceKm. Every field starts at 0, so an untouched
     * OptionModel totals 0 and taxes 0.
     */
    public static class OptionModel {
        private int stoppingTimeMn = 0;
        private int entryCost = 0;
        private int costOfKm = 0;
        private int distanceKm = 0;
        private int costOf10Mn = 0;
        private int tax = 0;
        private int total = 0;

        public int getStoppingTimeMn() {
            return this.stoppingTimeMn;
        }

        public int getCostOfKm() {
            return this.costOfKm;
        }

        public int calculateTotal() {
            // stoppingTimeMn/10 is integer division, done before the multiply. For entryCost 100,
            // costOf10Mn 3, stoppingTimeMn 25, distanceKm 2, costOfKm 5: 100 + 3*2 + 2*5 = 116. The
            // sum is int, so it can overflow.
            return this.total = this.entryCost + (this.costOf10Mn * (this.stoppingTimeMn / 10)) + (this.distanceKm * this.costOfKm);
        }

        /**
         * calculateTax calls calculateTotal again, so the total is computed twice. With the 116
         * example, the tax is 10.44 truncated to 10, and this returns 126.
         */
        public int calculateGrandTotal() {
            return this.calculateTotal() + this.calculateTax();
        }

        // 9% of the total
        public int calculateTax() {
            this.tax = 0;
            // The cast truncates toward zero. A total of 11 gives 0.99, stored as 0, while 12
            // gives 1.08, stored as 1.
            this.tax = (int) (this.calculateTotal() * 0.09d);
            return this.tax;
        }

        public int getDistanceKm() {
            return this.distanceKm;
        }

        public int getEntryCost() {
            return this.entryCost;
        }

        public int getCostOf10Mn() {
            return this.costOf10Mn;
        }

        public void setStoppingTimeMn(int stoppingTimeMn) {
            this.stoppingTimeMn = stoppingTimeMn;
        }

        public void setCostOfKm(int costOfKm) {
            this.costOfKm = costOfKm;
        }

        public void setDistanceKm(int distanceKm) {
            this.distanceKm = distanceKm;
        }

        public void setEntryCost(int entryCost) {
            this.entryCost = entryCost;
        }

        public void setCostOf10Mn(int costOf10Mn) {
            this.costOf10Mn = costOf10Mn;
        }
    }

    /**
     * stages1 must be set before any calculate call, or a NullPointerException follows. stages2 and
     * stages3 may be null and are then skipped.
     */
    public static class ItemModel {
        private OptionModel stages1;
        private int carReadyCost = 0;
        private String movingReadyDescription;
        private OptionModel stages3;
        private int tax = 0;
        private int entryCost = 0;
        /**
         * Descriptive only: neither calculateTotal nor calculateTax reads itemDetails or the two
         * description strings.
         */
        private ItemDetails itemDetails;
        private String carReadyDescription;
        private OptionModel stages2;
        private int movingReadyCost = 0;
        private int total = 0;

        public int calculateTotal() {
            // Reset first. Otherwise, with no stages2, the += below would build on the previous
            // call's result.
            this.total = 0;
            if (this.stages2 != null) {
                this.total = this.stages2.calculateTotal();
            }
            if (this.stages3 != null) {
                // When stages2 is null, this adds stages3's total to the 0 set above.
                this.total += this.stages3.calculateTotal();
            }
            // Example: stages2 116, no stages3, stages1 50, entryCost 10, carReadyCost 5,
            // movingReadyCost 0 gives 181.
            return this.total = (this.total + this.stages1.calculateTotal()) + this.entryCost + this.carReadyCost + this.movingReadyCost;
        }

        /**
         * The tax is computed first. With the example figures from calculateTotal and calculateTax
         * (total 181, tax 14), this returns 195.
         */
        public int calculateGrandTotal() {
            // Both calls recompute every option and overwrite the stored tax and total.
            return this.calculateTax() + this.calculateTotal();
        }

        public int calculateTax() {
            // Reset for the same reason as in calculateTotal: the += below must not add to a stale
            // tax.
            this.tax = 0;
            // The assignment replaces the zero set above; stages3's tax is then added to it.
            if (this.stages2 != null) {
                this.tax = this.stages2.calculateTax();
            }
            if (this.stages3 != null) {
                this.tax += this.stages3.calculateTax();
            }
            // Of the plain fields only entryCost is taxed; carReadyCost and movingReadyCost are not.
            // Stage taxes arrive already truncated, and the sum is truncated once more. Example:
            // entryCost 10 gives 0.9, plus stages2 tax 10 and stages1 tax 4, so 14.9 becomes 14.
            return this.tax = (int) (this.entryCost * 0.09d + this.tax + this.stages1.calculateTax());
        }

        public String getCarReadyDescription() {
            return this.carReadyDescription;
        }

        public int getEntryCost() {
            return this.entryCost;
        }

        public int getCarReadyCost() {
            return this.carReadyCost;
        }

        public String getMovingReadyDescription() {
            return this.movingReadyDescription;
        }

        public int getMovingReadyCost() {
            return this.movingReadyCost;
        }

        public ItemDetails getItemDetails() {
            return this.itemDetails;
        }

        public OptionModel getStages1() {
            return this.stages1;
        }

        public OptionModel getStages2() {
            return this.stages2;
        }

        public OptionModel getStages3() {
            return this.stages3;
        }

        public void setCarReadyDescription(String carReadyDescription) {
            this.carReadyDescription = carReadyDescription;
        }

        public void setEntryCost(int entryCost) {
            this.entryCost = entryCost;
        }

        public void setCarReadyCost(int carReadyCost) {
            this.carReadyCost = carReadyCost;
        }

        public void setMovingReadyDescription(String movingReadyDescription) {
            this.movingReadyDescription = movingReadyDescription;
        }

        public void setMovingReadyCost(int movingReadyCost) {
            this.movingReadyCost = movingReadyCost;
        }

        public void setItemDetails(ItemDetails itemDetails) {
            this.itemDetails = itemDetails;
        }

        public void setStages1(OptionModel stages1) {
            this.stages1 = stages1;
        }

        public void setStages2(OptionModel stages2) {
            this.stages2 = stages2;
        }

        public void setStages3(OptionModel stages3) {
            this.stages3 = stages3;
        }

        /**
         * Text-only details attached to an ItemModel. All five strings start null, and none of
         * them takes part in pricing.
         */
        public static class ItemDetails {
            private String precinct;
            private String parkingName;
            private String parkingDetails;
            private String officerName;
            private String officerDetails;

            public String getParkingDetails() {
                return this.parkingDetails;
            }

            public String getOfficerDetails() {
                return this.officerDetails;
            }

            public String getPrecinct() {
                return this.precinct;
            }

            public String getParkingName() {
                return this.parkingName;
            }

            public String getOfficerName() {
                return this.officerName;
            }

            public void setParkingDetails(String parkingDetails) {
                this.parkingDetails = parkingDetails;
            }

            public void setOfficerDetails(String officerDetails) {
                this.officerDetails = officerDetails;
            }

            public void setPrecinct(String precinct) {
                this.precinct = precinct;
            }

            public void setParkingName(String parkingName) {
                this.parkingName = parkingName;
            }

            public void setOfficerName(String officerName) {
                this.officerName = officerName;
            }
        }
    }

    /**
     * Tax is 9% of intryCost, truncated. The amount is intryCost plus that tax: intryCost 250 gives
     * 22 (from 22.5) and 272.
     */
    public static class IntryFactor {
        private int amount = 0;
        /**
         * There is no initializer, but as an int field it still starts at 0, so amount and tax
         * come out as 0 until setIntryCost runs.
         */
        private int intryCost;
        private String intryDescription;
        private int tax = 0;

        public int calculateAmount() {
            this.amount = 0;
            // Calls calculateTax each time, so both the stored tax and the stored amount are
            // refreshed from the current intryCost.
            return this.amount = this.calculateTax() + this.intryCost;
        }

        public int calculateTax() {
            return this.tax = (int) (this.intryCost * 0.09d);
        }

        public int getIntryCost() {
            return this.intryCost;
        }

        public String getIntryDescription() {
            return this.intryDescription;
        }

        public void setIntryCost(int intryCost) {
            this.intryCost = intryCost;
        }

        public void setIntryDescription(String intryDescription) {
            this.intryDescription = intryDescription;
        }
    }

    /**
     * Prices a single job from flat costs plus a per-km charge. Every int starts at 0 and
     * description starts at null, so an untouched BasicFactor totals 0.
     */
    public static class BasicFactor {
        private int distanceKm = 0;
        private int entryCost = 0;
        private int partsCost = 0;
        private String description;
        private int costOfKm = 0;
        private int debuggingCost = 0;
        private int tax = 0;
        private int fixing = 0;
        private int total = 0;

        public int calculateTotal() {
            // Example: entryCost 20, debuggingCost 10, fixing 5, partsCost 15, distanceKm 4,
            // costOfKm 10 gives 90. distanceKm*costOfKm is int and can overflow.
            return this.total = this.entryCost + this.debuggingCost + this.fixing + this.partsCost + (this.distanceKm * this.costOfKm);
        }

        // the parts cost is not taxed
        public int calculateTax() {
            // Using the calculateTotal example, the taxed base is 20 + 10 + 5 + 40 = 75, with
            // partsCost 15 left out; 75 * 0.09 = 6.75 truncates to 6.
            return this.tax = (int) (((this.entryCost + this.debuggingCost + this.fixing) + (this.distanceKm * this.costOfKm)) * 0.09d);
        }

        public int getDistanceKm() {
            return this.distanceKm;
        }

        /**
         * Both parts are recomputed from the current fields and stored. With the example figures,
         * this returns 6 + 90 = 96.
         */
        public int calculateGrandTotal() {
            return this.calculateTax() + this.calculateTotal();
        }

        public int getDebuggingCost() {
            return this.debuggingCost;
        }

        public String getDescription() {
            return this.description;
        }

        public int getCostOfKm() {
            return this.costOfKm;
        }

        public int getFixing() {
            return this.fixing;
        }

        public int getEntryCost() {
            return this.entryCost;
        }

        public int getPartsCost() {
            return this.partsCost;
        }

        public void setDistanceKm(int distanceKm) {
            this.distanceKm = distanceKm;
        }

        public void setDebuggingCost(int debuggingCost) {
            this.debuggingCost = debuggingCost;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public void setCostOfKm(int costOfKm) {
            this.costOfKm = costOfKm;
        }

        public void setFixing(int fixing) {
            this.fixing = fixing;
        }

        public void setEntryCost(int entryCost) {
            this.entryCost = entryCost;
        }

        public void setPartsCost(int partsCost) {
            this.partsCost = partsCost;
        }
    }
}
