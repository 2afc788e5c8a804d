package app.json;

import app.order.Task;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts a Task into the JSON layout that TaskJsonReader parses. Key strings on both sides must
 * match exactly, including their spelling and case.
 */
public class TaskJsonWriter {
    private Task task;

    public TaskJsonWriter(Task task) {
        this.task = task;
    }

    /**
     * Returns a fresh object on every call. If a JSONException occurs, the fields written before
     * it are still returned and no error reaches the caller.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        JSONObject carid = new JSONObject();
        JSONObject Factor = new JSONObject();
        JSONObject Data = new JSONObject();
        String DATA = "Data";

        try {
            // putOpt leaves the key out when the value is null, so a Task with unset text fields
            // produces a smaller object rather than null entries.
            json.putOpt("Name", task.getCustomerName());
            json.putOpt("LastName", task.getOrderNumber());
            json.putOpt("TaskId", task.getCity());
            json.putOpt("ShortDescription", task.getStatus());
            json.putOpt("PhoneNumber", task.getPhone());
            json.putOpt("Description", task.getNote());
            json.putOpt("CarModel", task.getCode());
            // Lat and Lng are written only as a pair, and only when a location exists. The reader
            // likewise needs both keys to rebuild a location.
            if (task.getLocation() != null) {

                json.putOpt("Lat", task.getLocation().getLatitude());
                json.putOpt("Lng", task.getLocation().getLongitude());

            }
            // The CarId object is nested under its own key only when present. Its integer fields
            // come out as numbers.
            if (task.getDetail() != null) {
                carid.putOpt("First2", task.getDetail().getCount());
                carid.putOpt("Letter", task.getDetail().getLabel());
                carid.putOpt("Last3", task.getDetail().getRate());
                carid.putOpt("IR", task.getDetail().getLimit());
                json.putOpt("CarId", carid);

            }
            if (task.getTotals() != null) {
                // put, not putOpt, is used here. The model is written even when no branch below
                // matches, so a reader still sees which model was chosen.
                Factor.put("FactorModel", task.getTotals().getPoints());
                // STAGES and POLICE share the stage-based layout. POLICE only adds the nested
                // Police object.
                if (task.getTotals().getPoints() == Task.Factor.TYPE_STANDARD || task.getTotals().getPoints() == Task.Factor.MAX_ITEMS) {
                    Data.putOpt("InitializingGettingCarReadyDescription", task.getTotals().getFare().getPickup());

                    Data.putOpt("InitializingGettingCarReadyCost", task.getTotals().getFare().getDistance());
                    // The misspelled key is what TaskJsonReader looks up. Renaming it on one side
                    // only breaks the round trip.
                    Data.putOpt("InitializingGettingReadyForMovingCarDescripion", task.getTotals().getFare().getDropoff());

                    Data.putOpt("InitializingGettingReadyForMovingCarCost", task.getTotals().getFare().getTip());

                    Data.putOpt("EntryCost", task.getTotals().getFare().getMinutes());


                    if (task.getTotals().getPoints() == Task.Factor.MAX_ITEMS) {
                        JSONObject police = new JSONObject();
                        // Here put is used. With a null value, org.json's put removes the key
                        // instead of storing it, so missing police details drop out of the object.
                        police.put("Precinct", task.getTotals().getFare().getParty().getAddress());
                        police.put("OfficerName", task.getTotals().getFare().getParty().getName());
                        police.put("OfficerDetails", task.getTotals().getFare().getParty().getPhone());
                        police.put("ParkingName", task.getTotals().getFare().getParty().getCompany());
                        police.put("ParkingDetails", task.getTotals().getFare().getParty().getEmail());
                        Data.putOpt("Police", police);

                    }
                    JSONObject stages1 = new JSONObject();

                    stages1.putOpt("EntryCost", task.getTotals().getFare().getBase().getBase());

                    stages1.putOpt("DistanceKM", task.getTotals().getFare().getBase().getQuantity());

                    stages1.putOpt("StoppingTimeMN", task.getTotals().getFare().getBase().getAmount());
                    stages1.putOpt("CostOf10MN", task.getTotals().getFare().getBase().getRate());
                    stages1.putOpt("CostOfKM", task.getTotals().getFare().getBase().getDiscount());
                    stages1.putOpt("CostofAllStageTaxes", task.getTotals().getFare().getBase().calculateTax());
                    stages1.putOpt("CostofAll", task.getTotals().getFare().getBase().calculateGrandTotal());
                    Data.putOpt("Stages1", stages1);
                    if (task.getTotals().getFare().getSurcharge() != null) {
                        JSONObject stages2 = new JSONObject();
                        stages2.putOpt("EntryCost", task.getTotals().getFare().getSurcharge().getBase());

                        stages2.putOpt("DistanceKM", task.getTotals().getFare().getSurcharge().getQuantity());

                        stages2.putOpt("StoppingTimeMN", task.getTotals().getFare().getSurcharge().getAmount());
                        // per-km and per-10-minute rates are shared with the first stage
                        stages2.putOpt("CostOfKM", task.getTotals().getFare().getBase().getDiscount());
                        stages2.putOpt("CostOf10MN", task.getTotals().getFare().getBase().getRate());
                        stages2.putOpt("CostofAllStageTaxes", task.getTotals().getFare().getSurcharge().calculateTax());
                        stages2.putOpt("CostofAll", task.getTotals().getFare().getSurcharge().calculateGrandTotal());
                        Data.putOpt("Stages2", stages2);
                    }
                    if (task.getTotals().getFare().getExtra() != null) {
                        JSONObject stages3 = new JSONObject();
                        stages3.putOpt("EntryCost", task.getTotals().getFare().getExtra().getBase());

                        // Stage 3 also copies the rates from stage 1, matching the reader, which
                        // rebuilds them from Stages1.
                        stages3.putOpt("CostOfKM", task.getTotals().getFare().getBase().getDiscount());
                        stages3.putOpt("DistanceKM", task.getTotals().getFare().getExtra().getQuantity());

                        stages3.putOpt("StoppingTimeMN", task.getTotals().getFare().getExtra().getAmount());
                        stages3.putOpt("CostOf10MN", task.getTotals().getFare().getBase().getRate());
                        stages3.putOpt("CostofAllStageTaxes", task.getTotals().getFare().getExtra().calculateTax());
                        stages3.putOpt("CostofAll", task.getTotals().getFare().getExtra().calculateGrandTotal());
                        Data.putOpt("Stages3", stages3);
                    }


                } else if (task.getTotals().getPoints() == Task.Factor.DEFAULT_LIMIT) {


                    // The BASIC layout is flat inside Data, with no nested stage objects.
                    Data.putOpt("EntryCost", task.getTotals().getFee().getDistance());

                    Data.putOpt("DebuggingCost", task.getTotals().getFee().getSurcharge());

                    Data.putOpt("PartsCost", task.getTotals().getFee().getFuelCharge());
                    Data.putOpt("DistanceKM", task.getTotals().getFee().getBase());
                    Data.putOpt("CostOfKM", task.getTotals().getFee().getRate());
                    Data.putOpt("Fixing", task.getTotals().getFee().getTip());
                    Data.putOpt("Description", task.getTotals().getFee().getLabel());
                    Data.putOpt("CostofAllStageTaxes", task.getTotals().getFee().calculateTax());
                    Data.putOpt("CostofAll", task.getTotals().getFee().calculateGrandTotal());


                } else if (task.getTotals().getPoints() == Task.Factor.TYPE_PREMIUM) {
                    // The INTRY layout writes only its cost, description and totals.
                    Data.putOpt("IntryCost", task.getTotals().getRate().getBase());
                    Data.putOpt("IntryDescription", task.getTotals().getRate().getCurrency());
                    Data.putOpt("CostofAllStageTaxes", task.getTotals().getRate().calculateTax());
                    Data.putOpt("CostofAll", task.getTotals().getRate().calculateAmount());

                }
                // Data is attached even when empty, for example for an unrecognised model, so
                // Factor always contains a Data object.
                Factor.putOpt(DATA, Data);

                // These totals are output only. TaskJsonReader does not read them back.
                Factor.putOpt("CostOfAllTaxes", task.getTotals().calculateTotal());
                Factor.putOpt("CostOfAll", task.getTotals().calculateSubtotal());

                json.putOpt("Factor", Factor);

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }


}
