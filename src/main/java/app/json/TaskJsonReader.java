/*
 * Turns JSON text into a Task, reading the layout that TaskJsonWriter produces. The constructor
 * parses the text once and stores the object. Each toTask call copies that object field by field
 * into a new Task. Each top-level field has its own try block, so a missing or mistyped key is
 * printed and skipped while the rest still load. The nested Factor object uses its integer
 * FactorModel to choose what to fill: BasicFactor, an ItemModel with stages and optional police
 * details, or IntryFactor.
 */
package app.json;

import android.location.Location;

import app.order.Task;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskJsonReader {
    /**
     * Set once by the constructor and only read afterwards, so repeated toTask calls all see the
     * same parsed data.
     */
    private JSONObject json;


    /**
     * If the text fails to parse, the error is printed and json is left empty, so toTask returns a
     * Task with every field at its default.
     */
    public TaskJsonReader(String text) {

            try {
                json = new JSONObject(text);
            } catch (JSONException e) {
                json = new JSONObject();
            e.printStackTrace();
        }


    }

    /**
     * Builds a new Task from the stored object. Keys are case-sensitive and must match the ones
     * TaskJsonWriter emits, for example "LastName" and not "lastName". When a key is absent,
     * getString throws, that setter is never called, and the Task keeps its own default for that
     * field.
     */
    public Task toTask() {
        Task task = new Task();
        try {
            task.setName(json.getString("Name"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            task.setLastName(json.getString("LastName"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            task.setTaskId(json.getString("TaskId"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            task.setShortDescription(json.getString("ShortDescription"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            task.setPhoneNumber(json.getString("PhoneNumber"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            task.setDescription(json.getString("Description"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            task.setCarModel(json.getString("CarModel"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            // Latitude and longitude go into a local Location, which is attached only after both
            // reads succeed. If "Lat" is present but "Lng" is missing, setLocation is never
            // reached and the Task has no location. The provider string is only a label stored on
            // the Location.
            Location location = new Location("j2f");
            location.setLatitude(json.getDouble("Lat"));
            location.setLongitude(json.getDouble("Lng"));
            task.setLocation(location);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            // getJSONObject throws when CarId is absent or is not an object, so that case lands in
            // the catch. A missing inner key such as "IR" likewise skips setCarId, so the Task
            // never holds a partly filled car id.
            if (json.getJSONObject("CarId") != null) {
                Task.CarId carId = new Task.CarId();
                JSONObject carid = json.getJSONObject("CarId");
                carId.setFirst2(carid.getInt("First2"));
                carId.setLetter(carid.getString("Letter"));
                carId.setLast3(carid.getInt("Last3"));
                carId.setIr(carid.getInt("IR"));
                task.setCarId(carId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            //factor
            if (json.getJSONObject("Factor") != null) {
                Task.Factor factor = new Task.Factor();
                // Data is fetched before the model is checked, so a Factor without a Data object
                // is dropped whole, whatever its model. The same holds for any required key below:
                // one try covers all branches, and setFactor runs only at the end.
                JSONObject factorJson = json.getJSONObject("Factor");

                //data
                JSONObject data = factorJson.getJSONObject("Data");
                // FactorModel is read again for each test, and the three tests are separate ifs
                // rather than an else-if chain. A model value that matches none of them still
                // attaches a Factor whose sub-models stay unset.
                if (factorJson.getInt("FactorModel") == Task.Factor.MODEL_BASIC) {
                    factor.setFactorModel(Task.Factor.MODEL_BASIC);

                    Task.BasicFactor basicFactor = new Task.BasicFactor();

                    // Every cost and distance here is read with getInt, so this format carries
                    // them as whole numbers.
                    basicFactor.setEntryCost(data.getInt("EntryCost"));
                    basicFactor.setDistanceKm(data.getInt("DistanceKM"));
                    basicFactor.setCostOfKm(data.getInt("CostOfKM"));
                    basicFactor.setDebuggingCost(data.getInt("DebuggingCost"));
                    basicFactor.setDebuggingCost(data.getInt("DebuggingCost"));
                    basicFactor.setPartsCost(data.getInt("PartsCost"));
                    basicFactor.setFixing(data.getInt("Fixing"));
                    basicFactor.setDescription(data.getString("Description"));
                    factor.setBasicFactor(basicFactor);

                }
                // Stages and police share the ItemModel layout. The model is stored on factor
                // first because the police test below reads it back from factor, so this order
                // must stay.
                if (factorJson.getInt("FactorModel") == Task.Factor.MODEL_STAGES || factorJson.getInt("FactorModel") == Task.Factor.MODEL_POLICE) {
                    factor.setFactorModel(factorJson.getInt("FactorModel"));
                    Task.ItemModel item = new Task.ItemModel();
                    item.setEntryCost(data.getInt("EntryCost"));
                    item.setCarReadyDescription(data.getString("InitializingGettingCarReadyDescription"));
                    item.setCarReadyCost(data.getInt("InitializingGettingCarReadyCost"));
                    item.setMovingReadyDescription(data.getString("InitializingGettingReadyForMovingCarDescripion"));
                    item.setMovingReadyCost(data.getInt("InitializingGettingReadyForMovingCarCost"));
                    Task.OptionModel option = new Task.OptionModel();
                    JSONObject stages1 = data.getJSONObject("Stages1");
                    option.setEntryCost(stages1.getInt("EntryCost"));
                    option.setDistanceKm(stages1.getInt("DistanceKM"));
                    option.setStoppingTimeMn(stages1.getInt("StoppingTimeMN"));
                    option.setCostOfKm(stages1.getInt("CostOfKM"));
                    option.setCostOf10Mn(stages1.getInt("CostOf10MN"));
                    item.setStages1(option);
                    if (factor.getFactorModel() == Task.Factor.MODEL_POLICE) {
                        Task.ItemModel.ItemDetails itemDetails = new Task.ItemModel.ItemDetails();
                        // Police details are required in this branch: a missing Police object, or
                        // any one of its five strings, aborts the whole Factor, unlike Stages2 and
                        // Stages3 below.
                        JSONObject police = data.getJSONObject("Police");
                        itemDetails.setPrecinct(police.getString("Precinct"));
                        itemDetails.setOfficerName(police.getString("OfficerName"));
                        itemDetails.setOfficerDetails(police.getString("OfficerDetails"));
                        itemDetails.setParkingName(police.getString("ParkingName"));
                        itemDetails.setParkingDetails(police.getString("ParkingDetails"));
                        item.setItemDetails(itemDetails);

                    }


                    // later stages take their rates from the first stage
                    try {
                        // Stages2 and Stages3 each sit in their own try block. When either is
                        // absent or incomplete, only that stage is left unset and the Factor is
                        // still attached. Only EntryCost, DistanceKM and StoppingTimeMN are read
                        // from the stage's own object.
                        if (data.getJSONObject("Stages2") != null) {
                            Task.OptionModel option2 = new Task.OptionModel();
                            JSONObject stages2 = data.getJSONObject("Stages2");
                            option2.setEntryCost(stages2.getInt("EntryCost"));
                            option2.setDistanceKm(stages2.getInt("DistanceKM"));
                            option2.setStoppingTimeMn(stages2.getInt("StoppingTimeMN"));
                            option2.setCostOf10Mn(stages1.getInt("CostOf10MN"));
                            option2.setCostOfKm(stages1.getInt("CostOfKM"));
                            item.setStages2(option2);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        if (data.getJSONObject("Stages3") != null) {
                            Task.OptionModel option3 = new Task.OptionModel();
                            JSONObject stages3 = data.getJSONObject("Stages3");
                            option3.setEntryCost(stages3.getInt("EntryCost"));
                            option3.setDistanceKm(stages3.getInt("DistanceKM"));
                            option3.setStoppingTimeMn(stages3.getInt("StoppingTimeMN"));
                            option3.setCostOf10Mn(stages1.getInt("CostOf10MN"));
                            option3.setCostOfKm(stages1.getInt("CostOfKM"));
                            item.setStages3(option3);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                    factor.setItemModel(item);
                }
                // Intry reads only IntryCost and IntryDescription from Data.
                if (factorJson.getInt("FactorModel") == Task.Factor.MODEL_INTRY) {
                    factor.setFactorModel(Task.Factor.MODEL_INTRY);
                    Task.IntryFactor intryFactor = new Task.IntryFactor();
                    intryFactor.setIntryCost(data.getInt("IntryCost"));
                    intryFactor.setIntryDescription(data.getString("IntryDescription"));
                    factor.setIntryFactor(intryFactor);

                }
                //data end
                task.setFactor(factor);

            }
            //factor end
        } catch (
                JSONException e)

        {
            e.printStackTrace();
        }
        // Returns a Task even when every block failed, so callers always get an object and must
        // check its fields themselves.
        return task;
    }
}
