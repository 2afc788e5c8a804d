package app.json;

import android.location.Location;

import app.order.Task;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rebuilds a Task from the JSON produced by TaskJsonWriter. Each top-level field is parsed
 * separately, so one missing or mistyped key loses only that field.
 */
public class TaskJsonReader {
    private JSONObject json;


    /**
     * If the text fails to parse, the error is printed and json is left empty, so toTask returns a
     * Task with every field at its default.
     */
    public TaskJsonReader(String s) {

            try {
                json = new JSONObject(s);
            } catch (JSONException e) {
                json = new JSONObject();
            e.printStackTrace();
        }


    }

    public Task toTask() {
        Task task = new Task();
        try {
            // getString throws when the key is absent. The catch leaves that Task field at its
            // default and parsing moves on to the next one.
            task.setCustomerName(json.getString("Name"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            task.setOrderNumber(json.getString("LastName"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            task.setCity(json.getString("TaskId"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            task.setStatus(json.getString("ShortDescription"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            task.setPhone(json.getString("PhoneNumber"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            task.setNote(json.getString("Description"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            task.setCode(json.getString("CarModel"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            // Latitude and longitude share one try block. If either key is missing, no location is
            // set at all, rather than a half-filled one.
            Location location = new Location("j2f");
            location.setLatitude(json.getDouble("Lat"));
            location.setLongitude(json.getDouble("Lng"));
            task.setLocation(location);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            // getJSONObject throws when CarId is absent, so the catch handles that case. Any
            // missing inner key also discards the whole CarId.
            if (json.getJSONObject("CarId") != null) {
                Task.CarId carId = new Task.CarId();
                JSONObject carid = json.getJSONObject("CarId");
                // getInt also accepts numeric strings, but it throws for text that is not a
                // number.
                carId.setCount(carid.getInt("First2"));
                carId.setLabel(carid.getString("Letter"));
                carId.setRate(carid.getInt("Last3"));
                carId.setLimit(carid.getInt("IR"));
                task.setDetail(carId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            //factor
            if (json.getJSONObject("Factor") != null) {
                Task.Factor factor = new Task.Factor();
                JSONObject Factor = json.getJSONObject("Factor");

                //data
                JSONObject Data = Factor.getJSONObject("Data");
                // FactorModel is compared against each known constant in turn. An unknown value
                // leaves the factor with only its defaults, yet it is still attached below.
                if (Factor.getInt("FactorModel") == Task.Factor.DEFAULT_LIMIT) {
                    factor.setPoints(Task.Factor.DEFAULT_LIMIT);

                    Task.BasicFactor basicFactor = new Task.BasicFactor();

                    basicFactor.setDistance(Data.getInt("EntryCost"));
                    basicFactor.setBase(Data.getInt("DistanceKM"));
                    basicFactor.setRate(Data.getInt("CostOfKM"));
                    basicFactor.setSurcharge(Data.getInt("DebuggingCost"));
                    basicFactor.setSurcharge(Data.getInt("DebuggingCost"));
                    basicFactor.setFuelCharge(Data.getInt("PartsCost"));
                    basicFactor.setTip(Data.getInt("Fixing"));
                    basicFactor.setLabel(Data.getString("Description"));
                    factor.setFee(basicFactor);

                }
                // STAGES and POLICE share the stage parsing. Police details are read only for
                // POLICE and are required for it: a missing Police object aborts the whole factor.
                if (Factor.getInt("FactorModel") == Task.Factor.TYPE_STANDARD || Factor.getInt("FactorModel") == Task.Factor.MAX_ITEMS) {
                    factor.setPoints(Factor.getInt("FactorModel"));
                    Task.ItemModel item = new Task.ItemModel();
                    item.setMinutes(Data.getInt("EntryCost"));
                    item.setPickup(Data.getString("InitializingGettingCarReadyDescription"));
                    item.setDistance(Data.getInt("InitializingGettingCarReadyCost"));
                    item.setDropoff(Data.getString("InitializingGettingReadyForMovingCarDescripion"));
                    item.setTip(Data.getInt("InitializingGettingReadyForMovingCarCost"));
                    Task.OptionModel option = new Task.OptionModel();
                    // Stages1 is mandatory for these models. Stages2 and Stages3 are optional and
                    // each sit in their own try block.
                    JSONObject stages1 = Data.getJSONObject("Stages1");
                    option.setBase(stages1.getInt("EntryCost"));
                    option.setQuantity(stages1.getInt("DistanceKM"));
                    option.setAmount(stages1.getInt("StoppingTimeMN"));
                    option.setDiscount(stages1.getInt("CostOfKM"));
                    option.setRate(stages1.getInt("CostOf10MN"));
                    item.setBase(option);
                    if (factor.getPoints() == Task.Factor.MAX_ITEMS) {
                        Task.ItemModel.ItemDetails itemDetails = new Task.ItemModel.ItemDetails();
                        JSONObject police = Data.getJSONObject("Police");
                        itemDetails.setAddress(police.getString("Precinct"));
                        itemDetails.setName(police.getString("OfficerName"));
                        itemDetails.setPhone(police.getString("OfficerDetails"));
                        itemDetails.setCompany(police.getString("ParkingName"));
                        itemDetails.setEmail(police.getString("ParkingDetails"));
                        item.setParty(itemDetails);

                    }


                    // later stages take their rates from the first stage
                    try {
                        // When Stages2 is missing, the exception is caught here, so stage 1 and
                        // the police details are still kept.
                        if (Data.getJSONObject("Stages2") != null) {
                            Task.OptionModel option2 = new Task.OptionModel();
                            JSONObject stages2 = Data.getJSONObject("Stages2");
                            option2.setBase(stages2.getInt("EntryCost"));
                            option2.setQuantity(stages2.getInt("DistanceKM"));
                            option2.setAmount(stages2.getInt("StoppingTimeMN"));
                            // Rates are taken from stages1 and not from the stage's own object, so
                            // any rate values written under Stages2 are ignored.
                            option2.setRate(stages1.getInt("CostOf10MN"));
                            option2.setDiscount(stages1.getInt("CostOfKM"));
                            item.setSurcharge(option2);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        if (Data.getJSONObject("Stages3") != null) {
                            Task.OptionModel option3 = new Task.OptionModel();
                            JSONObject stages3 = Data.getJSONObject("Stages3");
                            option3.setBase(stages3.getInt("EntryCost"));
                            option3.setQuantity(stages3.getInt("DistanceKM"));
                            option3.setAmount(stages3.getInt("StoppingTimeMN"));
                            // Stage 3 follows the same rule: its per-km and per-10-minute rates
                            // are copied from stage 1.
                            option3.setRate(stages1.getInt("CostOf10MN"));
                            option3.setDiscount(stages1.getInt("CostOfKM"));
                            item.setExtra(option3);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                    factor.setFare(item);
                }
                if (Factor.getInt("FactorModel") == Task.Factor.TYPE_PREMIUM) {
                    factor.setPoints(Task.Factor.TYPE_PREMIUM);
                    Task.IntryFactor intryFactor = new Task.IntryFactor();
                    // The stage and basic totals written by TaskJsonWriter are not read back in
                    // any branch.
                    intryFactor.setBase(Data.getInt("IntryCost"));
                    intryFactor.setCurrency(Data.getString("IntryDescription"));
                    factor.setRate(intryFactor);

                }
                //data end
                task.setTotals(factor);

            }
            //factor end
        } catch (
                JSONException e)

        {
            e.printStackTrace();
        }
        return task;
    }
}
