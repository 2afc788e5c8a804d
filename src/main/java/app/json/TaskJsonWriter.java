/*
 * Serializes a Task into the JSON layout that TaskJsonReader parses, adding computed tax and total
 * figures that the reader does not read back. The constructor stores the Task, and each toJson
 * call builds a fresh object. That object holds flat personal and car fields, an optional Lat/Lng
 * pair, a CarId sub-object, and a Factor object whose Data content depends on the factor model.
 * All puts run inside one try, so a JSONException stops the build and the partly filled object is
 * returned.
 */
package app.json;

import app.order.Task;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskJsonWriter {
    /**
     * Held by reference and read on every toJson call, so later changes to the Task show up in the
     * next output.
     */
    private Task task;

    public TaskJsonWriter(Task task) {
        this.task = task;
    }

    public JSONObject toJson() {
        // The nested objects are created up front but attached only inside their null checks. A
        // Task without a car id or factor therefore yields no CarId or Factor key at all.
        JSONObject json = new JSONObject();
        JSONObject carid = new JSONObject();
        JSONObject factorJson = new JSONObject();
        JSONObject data = new JSONObject();

        try {
            // putOpt does nothing when the value is null, so a null name or phone number is left
            // out rather than written as null. The reader then finds no key and leaves that field
            // at its default.
            json.putOpt("Name", task.getName());
            json.putOpt("LastName", task.getLastName());
            json.putOpt("TaskId", task.getTaskId());
            json.putOpt("ShortDescription", task.getShortDescription());
            json.putOpt("PhoneNumber", task.getPhoneNumber());
            json.putOpt("Description", task.getDescription());
            json.putOpt("CarModel", task.getCarModel());
            if (task.getLocation() != null) {

                // The coordinates are stored as Double values. A NaN or infinite value makes the
                // put throw JSONException, which ends the build with only the earlier keys
                // present.
                json.putOpt("Lat", task.getLocation().getLatitude());
                json.putOpt("Lng", task.getLocation().getLongitude());

            }
            if (task.getCarId() != null) {
                carid.putOpt("First2", task.getCarId().getFirst2());
                carid.putOpt("Letter", task.getCarId().getLetter());
                carid.putOpt("Last3", task.getCarId().getLast3());
                carid.putOpt("IR", task.getCarId().getIr());
                json.putOpt("CarId", carid);

            }
            if (task.getFactor() != null) {
                // This is the key the reader branches on, so it is written before any Data
                // content.
                factorJson.put("FactorModel", task.getFactor().getFactorModel());
                // Stages and police share the ItemModel. Every key name here must match the one
                // TaskJsonReader looks up character for character, or that field is lost on the
                // way back.
                if (task.getFactor().getFactorModel() == Task.Factor.MODEL_STAGES || task.getFactor().getFactorModel() == Task.Factor.MODEL_POLICE) {
                    data.putOpt("InitializingGettingCarReadyDescription", task.getFactor().getItemModel().getCarReadyDescription());

                    data.putOpt("InitializingGettingCarReadyCost", task.getFactor().getItemModel().getCarReadyCost());
                    data.putOpt("InitializingGettingReadyForMovingCarDescripion", task.getFactor().getItemModel().getMovingReadyDescription());

                    data.putOpt("InitializingGettingReadyForMovingCarCost", task.getFactor().getItemModel().getMovingReadyCost());

                    data.putOpt("EntryCost", task.getFactor().getItemModel().getEntryCost());


                    if (task.getFactor().getFactorModel() == Task.Factor.MODEL_POLICE) {
                        JSONObject police = new JSONObject();
                        // These use plain put: with a null value, put removes the key instead of
                        // storing it. A null officer name is therefore simply absent, and the
                        // reader then drops the whole factor.
                        police.put("Precinct", task.getFactor().getItemModel().getItemDetails().getPrecinct());
                        police.put("OfficerName", task.getFactor().getItemModel().getItemDetails().getOfficerName());
                        police.put("OfficerDetails", task.getFactor().getItemModel().getItemDetails().getOfficerDetails());
                        police.put("ParkingName", task.getFactor().getItemModel().getItemDetails().getParkingName());
                        police.put("ParkingDetails", task.getFactor().getItemModel().getItemDetails().getParkingDetails());
                        data.putOpt("Police", police);

                    }
                    JSONObject stages1 = new JSONObject();

                    stages1.putOpt("EntryCost", task.getFactor().getItemModel().getStages1().getEntryCost());

                    stages1.putOpt("DistanceKM", task.getFactor().getItemModel().getStages1().getDistanceKm());

                    stages1.putOpt("StoppingTimeMN", task.getFactor().getItemModel().getStages1().getStoppingTimeMn());
                    stages1.putOpt("CostOf10MN", task.getFactor().getItemModel().getStages1().getCostOf10Mn());
                    stages1.putOpt("CostOfKM", task.getFactor().getItemModel().getStages1().getCostOfKm());
                    // Each stage also carries its own tax and grand total from calculateTax and
                    // calculateGrandTotal. These keys are output only, since the reader rebuilds
                    // stages from their costs, distance and stopping time.
                    stages1.putOpt("CostofAllStageTaxes", task.getFactor().getItemModel().getStages1().calculateTax());
                    stages1.putOpt("CostofAll", task.getFactor().getItemModel().getStages1().calculateGrandTotal());
                    data.putOpt("Stages1", stages1);
                    // Stages2 and Stages3 are optional and written only when set, which fits the
                    // reader's tolerance of their absence.
                    if (task.getFactor().getItemModel().getStages2() != null) {
                        JSONObject stages2 = new JSONObject();
                        stages2.putOpt("EntryCost", task.getFactor().getItemModel().getStages2().getEntryCost());

                        stages2.putOpt("DistanceKM", task.getFactor().getItemModel().getStages2().getDistanceKm());

                        stages2.putOpt("StoppingTimeMN", task.getFactor().getItemModel().getStages2().getStoppingTimeMn());
                        // per-km and per-10-minute rates are shared with the first stage
                        stages2.putOpt("CostOfKM", task.getFactor().getItemModel().getStages1().getCostOfKm());
                        stages2.putOpt("CostOf10MN", task.getFactor().getItemModel().getStages1().getCostOf10Mn());
                        stages2.putOpt("CostofAllStageTaxes", task.getFactor().getItemModel().getStages2().calculateTax());
                        stages2.putOpt("CostofAll", task.getFactor().getItemModel().getStages2().calculateGrandTotal());
                        data.putOpt("Stages2", stages2);
                    }
                    if (task.getFactor().getItemModel().getStages3() != null) {
                        JSONObject stages3 = new JSONObject();
                        stages3.putOpt("EntryCost", task.getFactor().getItemModel().getStages3().getEntryCost());

                        // The stage-3 block likewise writes the first stage's rates, so both later
                        // stages always carry the same CostOfKM and CostOf10MN as stage one.
                        stages3.putOpt("CostOfKM", task.getFactor().getItemModel().getStages1().getCostOfKm());
                        stages3.putOpt("DistanceKM", task.getFactor().getItemModel().getStages3().getDistanceKm());

                        stages3.putOpt("StoppingTimeMN", task.getFactor().getItemModel().getStages3().getStoppingTimeMn());
                        stages3.putOpt("CostOf10MN", task.getFactor().getItemModel().getStages1().getCostOf10Mn());
                        stages3.putOpt("CostofAllStageTaxes", task.getFactor().getItemModel().getStages3().calculateTax());
                        stages3.putOpt("CostofAll", task.getFactor().getItemModel().getStages3().calculateGrandTotal());
                        data.putOpt("Stages3", stages3);
                    }


                } else if (task.getFactor().getFactorModel() == Task.Factor.MODEL_BASIC) {


                    // Basic writes its fields straight into Data, with no stage objects. Because
                    // of the else-if chain, at most one model's fields end up in Data.
                    data.putOpt("EntryCost", task.getFactor().getBasicFactor().getEntryCost());

                    data.putOpt("DebuggingCost", task.getFactor().getBasicFactor().getDebuggingCost());

                    data.putOpt("PartsCost", task.getFactor().getBasicFactor().getPartsCost());
                    data.putOpt("DistanceKM", task.getFactor().getBasicFactor().getDistanceKm());
                    data.putOpt("CostOfKM", task.getFactor().getBasicFactor().getCostOfKm());
                    data.putOpt("Fixing", task.getFactor().getBasicFactor().getFixing());
                    data.putOpt("Description", task.getFactor().getBasicFactor().getDescription());
                    data.putOpt("CostofAllStageTaxes", task.getFactor().getBasicFactor().calculateTax());
                    data.putOpt("CostofAll", task.getFactor().getBasicFactor().calculateGrandTotal());


                } else if (task.getFactor().getFactorModel() == Task.Factor.MODEL_INTRY) {
                    // Intry's CostofAll comes from calculateAmount, not from calculateGrandTotal
                    // as in the other models.
                    data.putOpt("IntryCost", task.getFactor().getIntryFactor().getIntryCost());
                    data.putOpt("IntryDescription", task.getFactor().getIntryFactor().getIntryDescription());
                    data.putOpt("CostofAllStageTaxes", task.getFactor().getIntryFactor().calculateTax());
                    data.putOpt("CostofAll", task.getFactor().getIntryFactor().calculateAmount());

                }
                // Data is attached even when no branch matched the model, giving an empty Data
                // object. The reader accepts that and builds a Factor with no sub-model.
                factorJson.putOpt("Data", data);

                // Factor-level totals use "CostOfAll" with a capital O, unlike the per-stage
                // "CostofAll", so consumers must use the exact case.
                factorJson.putOpt("CostOfAllTaxes", task.getFactor().calculateTax());
                factorJson.putOpt("CostOfAll", task.getFactor().calculateSubtotal());

                json.putOpt("Factor", factorJson);

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Always returns a JSONObject, never null. After an exception it holds whatever was put
        // before the failure.
        return json;
    }


}
