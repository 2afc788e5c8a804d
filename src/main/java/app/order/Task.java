package app.order;

import android.location.Location;

/**
 * code starts as "0" and every other field starts null, so readers must handle null until the
 * setters run.
 */
public class Task {
    private String code = "0";
    private String customerName;
    private CarId detail;
    private String note;
    private String orderNumber;
    private String phone;
    private String status;
    private Factor totals;
    private Location location;
    private String street;
    private String city;


    public String getCustomerName() {
        return this.customerName;
    }

    public CarId getDetail() {
        return this.detail;
    }

    public String getNote() {
        return this.note;
    }

    public String getPhone() {
        return this.phone;
    }

    public Factor getTotals() {
        return this.totals;
    }

    public String getStatus() {
        return this.status;
    }

    public Location getLocation() {
        return this.location;
    }

    public String getOrderNumber() {
        return this.orderNumber;
    }

    public String getCode() {
        return this.code;
    }

    public String getStreet() {
        return this.street;
    }

    public String getCity() {
        return this.city;
    }

    public void setCustomerName(String str) {
        this.customerName = str;
    }

    public void setDetail(CarId carId) {
        this.detail = carId;
    }

    public void setNote(String str) {
        this.note = str;
    }

    public void setPhone(String str) {
        this.phone = str;
    }

    public void setTotals(Factor factor) {
        this.totals = factor;
    }

    public void setStatus(String str) {
        this.status = str;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public void setOrderNumber(String str) {
        this.orderNumber = str;
    }

    public void setCode(String str) {
        this.code = str;
    }

    public void setStreet(String str) {
        this.street = str;
    }

    public void setCity(String str) {
        this.city = str;
    }

    /**
     * All ints start at 0 and label at null. SearchRepository holds the same type.
     */
    public static class CarId {
        private int count;
        private String label;
        private int limit;
        private int rate;

        public int getCount() {
            return this.count;
        }

        public int getLimit() {
            return this.limit;
        }

        public int getRate() {
            return this.rate;
        }

        public String getLabel() {
            return this.label;
        }

        public void setCount(int count) {
            this.count = count;
        }

        public void setLimit(int limit) {
            this.limit = limit;
        }

        public void setRate(int rate) {
            this.rate = rate;
        }

        public void setLabel(String str) {
            this.label = str;
        }
    }

    /**
     * Prices from a BasicFactor (fee), an ItemModel (fare), or both. subtotal and total keep the
     * last computed value.
     */
    public static class Factor {
        public static int DEFAULT_LIMIT = 0;
        public static int MAX_ITEMS = 12;
        public static int TYPE_PREMIUM = 2;
        public static int TYPE_STANDARD = 1;
        private BasicFactor fee = null;
        private ItemModel fare = null;
        private IntryFactor rate = null;
        private int points;
        private int subtotal = 0;
        private int total = 0;

        // when both are set, the fare's value replaces the fee's
        public int calculateSubtotal() {
            // subtotal is not reset. With neither fee nor fare set, the last result (0 at first)
            // comes back.
            BasicFactor basicFactor = this.fee;
            if (basicFactor != null) {
                this.subtotal = basicFactor.calculateTotal();
            }
            ItemModel itemModel = this.fare;
            if (itemModel != null) {
                this.subtotal = itemModel.calculateTotal();
            }
            return this.subtotal;
        }

        public int calculateTotal() {
            // Same order as calculateSubtotal: the fare's calculateFee overrides the fee's
            // calculateTax. The stored total is kept when both are null. The value is the tax part
            // alone, not the subtotal plus tax.
            BasicFactor basicFactor = this.fee;
            if (basicFactor != null) {
                this.total = basicFactor.calculateTax();
            }
            ItemModel itemModel = this.fare;
            if (itemModel != null) {
                this.total = itemModel.calculateFee();
            }
            return this.total;
        }

        public IntryFactor getRate() {
            return this.rate;
        }

        public int getPoints() {
            return this.points;
        }

        public ItemModel getFare() {
            return this.fare;
        }

        public BasicFactor getFee() {
            return this.fee;
        }

        public void setRate(IntryFactor intryFactor) {
            this.rate = intryFactor;
        }

        public void setPoints(int points) {
            this.points = points;
        }

        public void setFare(ItemModel itemModel) {
            this.fare = itemModel;
        }

        public void setFee(BasicFactor basicFactor) {
            this.fee = basicFactor;
        }
    }

    /**
     * Every field starts at 0, so an untouched model totals 0 and taxes 0.
     */
    public static class OptionModel {
        private int amount = 0;
        private int base = 0;
        private int discount = 0;
        private int quantity = 0;
        private int rate = 0;
        private int tax = 0;
        private int total = 0;

        public int getAmount() {
            return this.amount;
        }

        public int getDiscount() {
            return this.discount;
        }

        public int calculateTotal() {
            // amount/10 is integer division, done before the multiply. For base 100, rate 3,
            // amount 25, quantity 2, discount 5: 100 + 3*2 + 2*5 = 116. The sum is int, so it can
            // overflow before the cast.
            double d = (double) (this.base + (this.rate * (this.amount / 10)) + (this.quantity * this.discount));
            return this.total = (int) d;
        }

        /**
         * calculateTotal runs twice, once directly and once inside calculateTax. Example: 116 + 10
         * = 126.
         */
        public int calculateGrandTotal() {
            return this.calculateTotal() + this.calculateTax();
        }

        // 9% of the total
        public int calculateTax() {
            this.tax = 0;
            double calculateTotal = (double) this.calculateTotal();
            // The cast truncates toward zero: 116 * 0.09 = 10.44 gives 10.
            this.tax = (int) (calculateTotal * 0.09d);
            return this.tax;
        }

        public int getQuantity() {
            return this.quantity;
        }

        public int getBase() {
            return this.base;
        }

        public int getRate() {
            return this.rate;
        }

        public void setAmount(int amount) {
            this.amount = amount;
        }

        public void setDiscount(int discount) {
            this.discount = discount;
        }

        public void setQuantity(int quantity) {
            this.quantity = quantity;
        }

        public void setBase(int base) {
            this.base = base;
        }

        public void setRate(int rate) {
            this.rate = rate;
        }
    }

    /**
     * base must be set before any calculate call, or a NullPointerException follows. surcharge and
     * extra may be null and are then skipped.
     */
    public static class ItemModel {
        private OptionModel base;
        private int distance = 0;
        private String dropoff;
        private OptionModel extra;
        private int fee = 0;
        private int minutes = 0;
        private ItemDetails party;
        private String pickup;
        private OptionModel surcharge;
        private int tip = 0;
        private int totalFare = 0;

        public int calculateTotal() {
            // Reset first. Otherwise, with no surcharge, the += below would build on the previous
            // call's result.
            this.totalFare = 0;
            OptionModel optionModel = this.surcharge;
            if (optionModel != null) {
                this.totalFare = optionModel.calculateTotal();
            }
            OptionModel optionModel2 = this.extra;
            if (optionModel2 != null) {
                this.totalFare += optionModel2.calculateTotal();
            }
            // Example: surcharge 116, no extra, base 50, minutes 10, distance 5, tip 0 gives 181.
            double calculateTotal = (double) ((this.totalFare + this.base.calculateTotal()) + this.minutes + this.distance + this.tip);
            return this.totalFare = (int) calculateTotal;
        }

        public int calculateFare() {
            // Both calls recompute every option and overwrite the stored fee and totalFare.
            return this.calculateFee() + this.calculateTotal();
        }

        public int calculateFee() {
            // Reset for the same reason as in calculateTotal: the += below must not add to a stale
            // fee.
            this.fee = 0;
            OptionModel optionModel = this.surcharge;
            if (optionModel != null) {
                this.fee = optionModel.calculateTax();
            }
            OptionModel optionModel2 = this.extra;
            if (optionModel2 != null) {
                this.fee += optionModel2.calculateTax();
            }
            double d2 = (double) this.minutes;
            // Of the plain fields only minutes are taxed; distance and tip are not. Option taxes
            // arrive already truncated, and the sum is truncated once more. Example: minutes 10
            // gives 0.9, plus surcharge tax 10 and base tax 4, so 14.9 becomes 14.
            return this.fee = (int) (d2 * 0.09d + this.fee + this.base.calculateTax());
        }

        public String getPickup() {
            return this.pickup;
        }

        public int getMinutes() {
            return this.minutes;
        }

        public int getDistance() {
            return this.distance;
        }

        public String getDropoff() {
            return this.dropoff;
        }

        public int getTip() {
            return this.tip;
        }

        public ItemDetails getParty() {
            return this.party;
        }

        public OptionModel getBase() {
            return this.base;
        }

        public OptionModel getSurcharge() {
            return this.surcharge;
        }

        public OptionModel getExtra() {
            return this.extra;
        }

        public void setPickup(String str) {
            this.pickup = str;
        }

        public void setMinutes(int minutes) {
            this.minutes = minutes;
        }

        public void setDistance(int distance) {
            this.distance = distance;
        }

        public void setDropoff(String str) {
            this.dropoff = str;
        }

        public void setTip(int tip) {
            this.tip = tip;
        }

        public void setParty(ItemDetails itemDetails) {
            this.party = itemDetails;
        }

        public void setBase(OptionModel optionModel) {
            this.base = optionModel;
        }

        public void setSurcharge(OptionModel optionModel) {
            this.surcharge = optionModel;
        }

        public void setExtra(OptionModel optionModel) {
            this.extra = optionModel;
        }

        public static class ItemDetails {
            private String address;
            private String company;
            private String email;
            private String name;
            private String phone;

            public String getEmail() {
                return this.email;
            }

            public String getPhone() {
                return this.phone;
            }

            public String getAddress() {
                return this.address;
            }

            public String getCompany() {
                return this.company;
            }

            public String getName() {
                return this.name;
            }

            public void setEmail(String str) {
                this.email = str;
            }

            public void setPhone(String str) {
                this.phone = str;
            }

            public void setAddress(String str) {
                this.address = str;
            }

            public void setCompany(String str) {
                this.company = str;
            }

            public void setName(String str) {
                this.name = str;
            }
        }
    }

    /**
     * Tax is 9% of base, truncated. The amount is base plus that tax: base 250 gives 22 (from
     * 22.5) and 272.
     */
    public static class IntryFactor {
        private int amount = 0;
        private int base;
        private String currency;
        private int tax = 0;

        public int calculateAmount() {
            this.amount = 0;
            double d = (double) (this.calculateTax() + this.base);
            return this.amount = (int) d;
        }

        public int calculateTax() {
            double d = (double) this.base;
            return this.tax = (int) (d * 0.09d);
        }

        public int getBase() {
            return this.base;
        }

        public String getCurrency() {
            return this.currency;
        }

        public void setBase(int base) {
            this.base = base;
        }

        public void setCurrency(String str) {
            this.currency = str;
        }
    }

    public static class BasicFactor {
        private int base = 0;
        private int distance = 0;
        private int fuelCharge = 0;
        private String label;
        private int rate = 0;
        private int surcharge = 0;
        private int tax = 0;
        private int tip = 0;
        private int total = 0;

        public int calculateTotal() {
            // Example: distance 20, surcharge 10, tip 5, fuel charge 15, base 4, rate 10 gives 90.
            // base*rate is int and can overflow.
            double d = (double) (this.distance + this.surcharge + this.tip + this.fuelCharge + (this.base * this.rate));
            return this.total = (int) d;
        }

        // the fuel charge is not taxed
        public int calculateTax() {
            // Same inputs: 75 * 0.09 = 6.75, truncated to 6, so calculateGrandTotal gives 96.
            double d = (double) ((this.distance + this.surcharge + this.tip) + (this.base * this.rate));
            return this.tax = (int) (d * 0.09d);
        }

        public int getBase() {
            return this.base;
        }

        public int calculateGrandTotal() {
            return this.calculateTax() + this.calculateTotal();
        }

        public int getSurcharge() {
            return this.surcharge;
        }

        public String getLabel() {
            return this.label;
        }

        public int getRate() {
            return this.rate;
        }

        public int getTip() {
            return this.tip;
        }

        public int getDistance() {
            return this.distance;
        }

        public int getFuelCharge() {
            return this.fuelCharge;
        }

        public void setBase(int base) {
            this.base = base;
        }

        public void setSurcharge(int surcharge) {
            this.surcharge = surcharge;
        }

        public void setLabel(String str) {
            this.label = str;
        }

        public void setRate(int rate) {
            this.rate = rate;
        }

        public void setTip(int tip) {
            this.tip = tip;
        }

        public void setDistance(int distance) {
            this.distance = distance;
        }

        public void setFuelCharge(int fuelCharge) {
            this.fuelCharge = fuelCharge;
        }
    }
}
