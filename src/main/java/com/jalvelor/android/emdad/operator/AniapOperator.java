package com.jalvelor.android.emdad.operator;

import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import java.io.File;
import java.util.ArrayList;

import okhttp3.HttpUrl;
import okhttp3.Request;

public class AniapOperator extends Application {

    /**
     * Evaluated once when the class loads; every path below is built from this external storage
     * root.
     */
    public static final String storageRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
    public static final String appDirectory = AniapOperator.storageRoot + "/aniapgroupemdad";

    /**
     * Set in onCreate; null until the application object has been created.
     */
    public static Context appContext;

    /**
     * Returns null when textUrl is not a valid URL, so callers must check the result. Parameters
     * are appended in list order, and duplicate names are added again, not replaced. When the
     * system property emdad.server names a server (e.g. http://127.0.0.1:8088), the request goes
     * there with the path and query of textUrl.
     */
    public static Request buildRequest(String textUrl, ArrayList<QueryParam> queryParams){
        if (URLUtil.isValidUrl(textUrl)){
            HttpUrl.Builder builder = HttpUrl.parse(textUrl).newBuilder();
            HttpUrl server = HttpUrl.parse(System.getProperty("emdad.server", ""));
            if (server != null) {
                builder.scheme(server.scheme()).host(server.host()).port(server.port());
            }
            for (QueryParam queryParam : queryParams) {
                builder.addQueryParameter(queryParam.getName(), queryParam.getValue());
            }
            String strUrl = builder.build().toString();
            return new Request.Builder().url(strUrl).build();
        }
        return null;
    }

    /**
     * Immutable name/value pair; both may be null as passed in.
     */
    public static class QueryParam {
        private String name;
        private String value;

        public String getName() {return name;}
        public String getValue() {return value;}

        public QueryParam(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }


    public final static String cacheDirectory = AniapOperator.appDirectory + "/cache";

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this.getApplicationContext();

        File dir = new File(AniapOperator.appDirectory);
        // mkdirs result is ignored; the directory may still be missing if storage is unavailable.
        dir.mkdirs();

        // Created after appDirectory because it is a subdirectory of it.
        File cacheDir = new File(AniapOperator.cacheDirectory);
        cacheDir.mkdirs();
    }

}
