package app.service;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.jalvelor.android.emdad.operator.AniapOperator;
import com.jalvelor.android.emdad.operator.services.GETServiceFindTask;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class FindTaskThread extends Thread {
    public static boolean polling = false;
    private Context context;
    public  TaskHandler handler;

    public FindTaskThread(Context context){
        this.context=context;
    }

    public void startTask(String  taskid,String password,String username) {
        JSONObject data = new JSONObject();
        try {
            data.put("password", password);
            data.put("username", username);
            data.put("taskid", taskid);
            if(handler==null)
                this.run();

            this.handler.dispatch(3,data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    public void finishTask(String  taskid,String password,String username){
        JSONObject data = new JSONObject();
        try {
            data.put("password", password);
            data.put("username", username);
            data.put("taskid", taskid);
            if(handler==null)
                this.run();

            this.handler.dispatch(6,data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    public void pauseTask(String  taskid,String password,String username){
        JSONObject data = new JSONObject();
        try {
            data.put("password", password);
            data.put("username", username);
            data.put("taskid", taskid);
            if(handler==null)
                this.run();

            this.handler.dispatch(2,data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    public void login(String  password,String username){
        JSONObject data = new JSONObject();
        try {
            data.put("password", password);
            data.put("username", username);
            if(handler==null)
                this.run();

            this.handler.dispatch(1,data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    public void sendLocation(Location l,String  password,String username){
        JSONObject data = new JSONObject();
        try {
            data.put("password", password);
            data.put("username", username);
            data.put("lat",l.getLatitude());
            data.put("long",l.getLongitude());
            if(handler==null)
                this.run();

            this.handler.dispatch(0,data);
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }
    public void logout(String  password,String username){
        JSONObject data = new JSONObject();
        try {
            data.put("password", password);
            data.put("username", username);
            if(handler==null)
                this.run();

            this.handler.dispatch(-2,data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    public void sendFactor(int factor,String taskId,String password,String username) {
        JSONObject data = new JSONObject();
        try {
            data.put("password", password);
            data.put("username", username);
            data.put("factortype", factor);
            data.put("taskid", taskId);
            if(handler==null)
                this.run();
            this.handler.dispatch(4,data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    public void sendData(String data,String password,String username,String taskId) {
        JSONObject postData = new JSONObject();
        try {
            postData.put("password", password);
            postData.put("username", username);
            postData.put("fullinfo", data);
            postData.put("taskID",taskId);
            if(handler==null)
                this.run();

            this.handler.dispatch(5,postData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        super.run();
        if(Looper.myLooper()==null)
            Looper.prepare();


        handler = new TaskHandler(Looper.myLooper()){

            @Override
            public void dispatch(int api, Object data) {
                super.dispatch(api, data);
                /********************************LOGING*********************/
                switch (api) {
                    case -1: // stop this thread
                        FindTaskThread.this.interrupt();
                        break;
                    case -2:
                        JSONObject jsonData = (JSONObject)data;
                        try {
                                reportLogout(String.valueOf(jsonData.get("username")),
                                        String.valueOf(jsonData.get("password")));
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                        break;
                    case 0: // heartbeat: report the current location
                        jsonData = (JSONObject) data;
                        try {
                            reportLocation(String.valueOf(jsonData.get("lat")),
                                    String.valueOf(jsonData.get("long")),
                                    String.valueOf(jsonData.get("username")),
                                    String.valueOf(jsonData.get("password")));
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.i("BIG_ERRER","in background service thread json Arg from main to therad are not right");

                        }
                        break;
                    case 1: //Do login
                        try {
                            jsonData = (JSONObject) data;
                            reportLogin(String.valueOf(jsonData.get("username")),
                                       String.valueOf(jsonData.get("password")));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;

                    /********************************LOGING*********************/
                /************************Task related*******************/

                    case 2:
                        try {
                            jsonData = (JSONObject) data;
                            String taskid = jsonData.getString("taskid");

                            reportPaused(taskid,
                                    String.valueOf(jsonData.get("username")),
                                    String.valueOf(jsonData.get("password")));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 3:
                        try {
                            jsonData = (JSONObject) data;
                            String taskid = jsonData.getString("taskid");

                            reportStarted(taskid,
                                    String.valueOf(jsonData.get("username")),
                                    String.valueOf(jsonData.get("password")));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        break;
                    case 6:
                        try {
                            jsonData = (JSONObject) data;
                            String taskid = jsonData.getString("taskid");

                            reportFinished(taskid,
                                    String.valueOf(jsonData.get("username")),
                                    String.valueOf(jsonData.get("password")));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 7:
                        jsonData = (JSONObject) data;
                        try {
                            polling = true;
                            startHeartbeat(jsonData.getString("taskid"),
                                    String.valueOf(jsonData.get("username")),
                                    String.valueOf(jsonData.get("password")));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;


                    /************************Task related*******************/
                /************************Option related*******************/
                    case 4:
                        try {
                            jsonData = (JSONObject) data;
                            int factor = jsonData.getInt("factortype");
                            String taskid = jsonData.getString("taskid");

                            reportFactor(
                                    taskid ,
                                    factor,
                                    String.valueOf(jsonData.get("username")),
                                    String.valueOf(jsonData.get("password")));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 5:
                        try {
                            jsonData = (JSONObject) data;
                            String fullInfo = jsonData.getString("fullinfo");
                            String taskID = String.valueOf(jsonData.get("taskID"));

                            reportData(
                                    fullInfo,
                                    String.valueOf(jsonData.get("username")),
                                    String.valueOf(jsonData.get("password")),
                                    taskID);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;


                }
            }

        }; // end Task Handler implemtation

        this.setPriority(Thread.MAX_PRIORITY);
        this.setName("Thread_Service_Find_Task");

    }




    // Handler implemtation

    static public abstract class TaskHandler extends Handler{
        public TaskHandler(Looper looper){
            super(looper);
        }
        public void dispatch(int api,Object data){}

        public void reportStarted(String taskId,String username,String password){

            ArrayList<AniapOperator.QueryParam> queryParams = new ArrayList<>();
            queryParams.add(new AniapOperator.QueryParam("userstate", "220"));
            queryParams.add(new AniapOperator.QueryParam("username", String.valueOf(username)));
            queryParams.add(new AniapOperator.QueryParam("password", String.valueOf(password)));
            queryParams.add(new AniapOperator.QueryParam("taskid", taskId));
            if(GETServiceFindTask.apiClient == null || GETServiceFindTask.taskStatusCallback == null) {
                Log.i("BIG_ERRER", "in background service thread http client are null!!");
            }else

                GETServiceFindTask.apiClient.newCall(AniapOperator.buildRequest("https://service.example/android/toserver/", queryParams)).enqueue(GETServiceFindTask.taskStatusCallback);
        }

        public void reportFinished(String taskId,String username,String password){

            ArrayList<AniapOperator.QueryParam> queryParams = new ArrayList<>();
            queryParams.add(new AniapOperator.QueryParam("userstate", "240"));
            queryParams.add(new AniapOperator.QueryParam("taskid", taskId));
            queryParams.add(new AniapOperator.QueryParam("username", String.valueOf(username)));
            queryParams.add(new AniapOperator.QueryParam("password", String.valueOf(password)));

            if(GETServiceFindTask.apiClient == null || GETServiceFindTask.refreshCallback == null) {
                Log.i("BIG_ERRER", "in background service thread http client are null!!");
            }else

                GETServiceFindTask.apiClient.newCall(AniapOperator.buildRequest("https://service.example/android/toserver/", queryParams)).enqueue(GETServiceFindTask.refreshCallback);
        }
        public void reportPaused(String taskId,String username,String password){

            ArrayList<AniapOperator.QueryParam> queryParams = new ArrayList<>();
            queryParams.add(new AniapOperator.QueryParam("userstate", "221"));
            queryParams.add(new AniapOperator.QueryParam("taskid", taskId));
            queryParams.add(new AniapOperator.QueryParam("username", String.valueOf(username)));
            queryParams.add(new AniapOperator.QueryParam("password", String.valueOf(password)));

            if(GETServiceFindTask.apiClient == null || GETServiceFindTask.idleCallback == null) {
                Log.i("BIG_ERRER", "in background service thread http client are null!!");
            }else

                GETServiceFindTask.apiClient.newCall(AniapOperator.buildRequest("https://service.example/android/toserver/", queryParams)).enqueue(GETServiceFindTask.idleCallback);
        }

        public void reportLogin(String username,String password){

            ArrayList<AniapOperator.QueryParam> queryParams = new ArrayList<>();
            queryParams.add(new AniapOperator.QueryParam("userstate", "211"));
            queryParams.add(new AniapOperator.QueryParam("username", String.valueOf(username)));
            queryParams.add(new AniapOperator.QueryParam("password", String.valueOf(password)));
            if(GETServiceFindTask.apiClient == null || GETServiceFindTask.stopServiceCallback == null) {
                Log.i("BIG_ERRER", "in background service thread http client are null!!");
            }else

                GETServiceFindTask.apiClient.newCall(AniapOperator.buildRequest("https://service.example/android/toserver/", queryParams)).enqueue(GETServiceFindTask.stopServiceCallback);
        }

        public void reportLocation(String lat,String longitude,String username, String password){
            ArrayList<AniapOperator.QueryParam> queryParams = new ArrayList<>();
            queryParams.add(new AniapOperator.QueryParam("userstate", "210"));
            queryParams.add(new AniapOperator.QueryParam("lat", String.valueOf(lat)));
            queryParams.add(new AniapOperator.QueryParam("long", String.valueOf(longitude)));
            queryParams.add(new AniapOperator.QueryParam("username", String.valueOf(username)));
            queryParams.add(new AniapOperator.QueryParam("password", String.valueOf(password)));

            if(GETServiceFindTask.apiClient == null || GETServiceFindTask.taskListCallback == null) {
                Log.i("BIG_ERRER", "in background service thread http client are null!!");
            }else
                GETServiceFindTask.apiClient.newCall(AniapOperator.buildRequest("https://service.example/android/toserver/", queryParams)).enqueue(GETServiceFindTask.taskListCallback);
        }

        public void reportLogout(String username, String password) {
            ArrayList<AniapOperator.QueryParam> queryParams = new ArrayList<>();
            queryParams.add(new AniapOperator.QueryParam("userstate", "202"));
            queryParams.add(new AniapOperator.QueryParam("username", String.valueOf(username)));
            queryParams.add(new AniapOperator.QueryParam("password", String.valueOf(password)));

            if(GETServiceFindTask.apiClient == null || GETServiceFindTask.claimTaskCallback == null) {
                Log.i("BIG_ERRER", "in background service thread http client are null!!");
            }else
                GETServiceFindTask.apiClient.newCall(AniapOperator.buildRequest("https://service.example/android/toserver/", queryParams)).enqueue(GETServiceFindTask.claimTaskCallback);
        }
        public void startHeartbeat(String taskId ,String username,String password){
            polling = true;
            Thread heartbeatThread = new Thread()
            {
                @Override
                public void run() {
                    super.run();
                    try {
                        // wait 5 minutes before the first heartbeat and between beats
                        Thread.sleep(300000);

                        while (polling){
                            ArrayList<AniapOperator.QueryParam> queryParams = new ArrayList<>();
                            queryParams.add(new AniapOperator.QueryParam("userstate", "233"));
                            queryParams.add(new AniapOperator.QueryParam("taskid", String.valueOf(taskId)));
                            queryParams.add(new AniapOperator.QueryParam("username", String.valueOf(username)));
                            queryParams.add(new AniapOperator.QueryParam("password", String.valueOf(password)));
                            if(GETServiceFindTask.apiClient == null || GETServiceFindTask.heartbeatCallback == null) {
                                Log.i("BIG_ERRER", "in background service thread http client are null!!");
                            }else
                                GETServiceFindTask.apiClient.newCall(AniapOperator.buildRequest("https://service.example/android/toserver/", queryParams)).enqueue(GETServiceFindTask.heartbeatCallback);
                            Thread.sleep(300000);
                        }
                        if(!polling) interrupt();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            };
            heartbeatThread.start();
        }
        public void reportFactor(String taskId ,int factor,String username,String password){
            ArrayList<AniapOperator.QueryParam> queryParams = new ArrayList<>();
            queryParams.add(new AniapOperator.QueryParam("userstate", "231"));
            queryParams.add(new AniapOperator.QueryParam("factortype", String.valueOf(factor)));
            queryParams.add(new AniapOperator.QueryParam("taskid",String.valueOf(taskId)));
            queryParams.add(new AniapOperator.QueryParam("username",String.valueOf(username)));
            queryParams.add(new AniapOperator.QueryParam("password",String.valueOf(password)));



            if(GETServiceFindTask.apiClient == null || GETServiceFindTask.factorTypeCallback == null) {
                Log.i("BIG_ERRER", "in background service thread http client are null!!");
            }else
                GETServiceFindTask.apiClient.newCall(AniapOperator.buildRequest("https://service.example/android/toserver/", queryParams)).enqueue(GETServiceFindTask.factorTypeCallback);
        }

        public void reportData( String fullInfo,String username,String password,String taskID){

            ArrayList<AniapOperator.QueryParam> queryParams = new ArrayList<>();
            queryParams.add(new AniapOperator.QueryParam("userstate", "232"));
            queryParams.add(new AniapOperator.QueryParam("taskid", String.valueOf(taskID)));
            queryParams.add(new AniapOperator.QueryParam("username", String.valueOf(username)));
            queryParams.add(new AniapOperator.QueryParam("password", String.valueOf(password)));
            queryParams.add(new AniapOperator.QueryParam("data", fullInfo));
            if(GETServiceFindTask.apiClient == null || GETServiceFindTask.factorDataCallback == null) {
                Log.i("BIG_ERRER", "in background service thread http client are null!!");
            }else
                GETServiceFindTask.apiClient.newCall(AniapOperator.buildRequest("https://service.example/android/toserver/", queryParams)).enqueue(GETServiceFindTask.factorDataCallback);
        }
    }


}
