/*
 * Shared base for the app's activities: on creation it loads the default shared preferences,
 * applies the stored night-mode and font-size choices, and caches the saved username and password
 * for subclasses. It also offers helpers that rebuild the saved operator profile and car plate
 * from preferences, test whether a service is running, rasterise a drawable to a fixed size and
 * swap fragments into a container. The preferences field is written by getEditor, getPreferences
 * and onCreate, so subclasses should read it only after super.onCreate has run or after one of
 * those helpers has filled it.
 */
package com.jalvelor.android.emdad.operator.activityes;

import app.order.SearchRepository;
import app.order.Task;
import app.home.OperatorFragment;
import com.jalvelor.android.emdad.operator.R;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatDelegate;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseActivity extends androidx.appcompat.app.AppCompatActivity {
    public SharedPreferences preferences;
    protected String username,password;
    public Handler handler;

    /**
     * Every field falls back to the literal "KEY" when its preference is absent, so a missing
     * value can only be told apart from a stored one by that sentinel.
     */
    public SearchRepository readPersonalInfo(SharedPreferences preferences){
        final SearchRepository userInfo= new SearchRepository();
        userInfo.setUsername(preferences.getString("PERSONAL_USERNAME","KEY"));
        userInfo.setPassword(preferences.getString("PERSONAL_PASSWORD","KEY"));
        userInfo.setId(preferences.getString("PERSONAL_ID","KEY"));
        userInfo.setImageUrl(preferences.getString("PERSONAL_IMAGE_URL","KEY"));
        userInfo.setName(preferences.getString("PERSONAL_NAME","KEY"));
        userInfo.setLastName(preferences.getString("PERSONAL_LAST_NAME","KEY"));
        userInfo.setPhoneNumber(preferences.getString("PERSONAL_PHONENUMBER","KEY"));
        userInfo.setCarModel(preferences.getString("PERSONAL_CAR_MODLE","KEY"));
        // The plate starts as zeros with the letter from the sour string resource; these stay
        // whenever the stored plate can't be read.
        Task.CarId carId=new Task.CarId();
        carId.setFirst2(0);
        carId.setLetter(this.getResources().getString(R.string.sour));
        carId.setIr(0);
        carId.setLast3(0);
        try {
            // An absent preference yields "known", which isn't valid JSON, so the constructor
            // throws and the empty catch keeps the defaults; an empty first2 also keeps them.
            // Otherwise e.g. {"first2":"12","last3":"345","letter":"b","ir":"22"} sets 12, 345, b
            // and 22.
            JSONObject jsonObject = new JSONObject(preferences.getString("PERSONAL_CAR_ID","known"));
            if(!jsonObject.getString("first2").equals("")){
                carId.setFirst2( Integer.parseInt(jsonObject.getString("first2")));
                carId.setLast3(Integer.parseInt(jsonObject.getString("last3")));
                carId.setLetter(jsonObject.getString("letter"));
                carId.setIr(Integer.parseInt(jsonObject.getString("ir")));

            }
        } catch (JSONException err){}
        userInfo.setCarId(carId);
        return userInfo;
    }

    /**
     * Fills preferences with the default store if onCreate hasn't yet, then returns a fresh editor
     * whose changes take effect only after commit or apply.
     */
    public SharedPreferences.Editor getEditor(){
        if(preferences==null){
            preferences= PreferenceManager.getDefaultSharedPreferences(this);

        }
        return  preferences.edit();
    }

    /**
     * Matches by fully qualified class name against each running service the system reports.
     */
    public boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }


    /**
     * Draws into a new ARGB_8888 bitmap of exactly width by height, which also overwrites the
     * drawable's own bounds, then wraps the bitmap as a drawable.
     */
    public Drawable drawableToBitmap(Drawable drawable,int width,int height) {

        Bitmap bitmap;
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0,width, height);
        drawable.draw(canvas);

        return new BitmapDrawable(getResources(), bitmap);
    }

    public OperatorFragment replaceFragment(int containerViewId, Class<? extends OperatorFragment> fragmentClass, Bundle args, String tag){
          // With no args, a bundle holding some_int 0 is passed instead.
          if(args==null){args=new Bundle();
                    args.putInt("some_int", 0);}
            getSupportFragmentManager().beginTransaction().replace(containerViewId, fragmentClass ,args ,tag).commit();
            return (OperatorFragment) getSupportFragmentManager().findFragmentById(containerViewId);
        }


    /**
     * Also overwrites the shared preferences field, so later getEditor calls use this store.
     */
    public SharedPreferences getPreferences(Context context){
        preferences= PreferenceManager.getDefaultSharedPreferences(context);
        return preferences;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler=new Handler();
        preferences=getPreferences(this);
        // DARK_MOOD is stored as a string: 0 forces night, 1 forces day, and the default 2 or any
        // other number leaves the app-wide mode unchanged. A non-numeric value throws here.
        int mood =Integer.valueOf(preferences.getString("DARK_MOOD","2"));
        switch(mood){
            case 0:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                break;
            case 1:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                break;

        }
        username=preferences.getString("PERSONAL_USERNAME","KEY");
        password=preferences.getString("PERSONAL_PASSWORD","KEY");

        // FONT_SIZE "big" picks big_font and "small" picks small_font; anything else, including
        // the default "mid", keeps mid_font. setTheme runs after super.onCreate, so it applies to
        // views inflated later, such as a subclass's setContentView.
        String fontSize= preferences.getString("FONT_SIZE","mid");
        int style = fontSize.equals("big")?R.style.big_font:R.style.mid_font;
        style= fontSize.equals("small")?R.style.small_font:style;
        setTheme(style);
    }
}
