/*
 * Builds and shows a custom long toast. show inflates the toast layout, sets the text, replaces
 * the icon and background only when their ids are non-zero, and centers the toast horizontally.
 * The static fields hold default resource ids that callers can pass in.
 */
package app.adapters;

import com.jalvelor.android.emdad.operator.R;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public class ToastBuilder
{
    /**
     * Default and alternate icon and color resource ids for callers to pass to the constructor.
     */
    public static int iconRes = R.drawable.toast_icon;

    public static int altIconRes = R.drawable.toast_icon_alt;

    public static int backgroundColor = R.color.toast_background;

    public static int altBackgroundColor = R.color.toast_background_alt;

    private String text;

    private Context context;

    private int color;

    private int icon;



    /**
     * color is a color resource id and icon is a drawable resource id; 0 for either keeps what the
     * layout defines.
     */
    public ToastBuilder(String text, int color, int icon, Context context)
    {
        this.text = text;

        this.color = color;

        this.icon = icon;

        this.context = context;
    }





    /**
     * Converts dp to pixels using the screen density: at density 2.0, 10 dp gives 20 px.
     */
    private static float dp(Context context, float value)
    {
        return value * context.getResources().getDisplayMetrics().density;
    }



    private Drawable createBackground(int resourceId)
    {
        float topLeftRadius = dp(context,10);

        float topRightRadius = dp(context,10);

        float bottomLeftRadius = dp(context,20);

        float bottomRightRadius = dp(context,20);

        // Two values per corner, an x and a y radius, so each corner is circular: 10 dp at the top
        // corners and 20 dp at the bottom ones.
        float[] outerRadius={
                topLeftRadius,topLeftRadius,
                topRightRadius,topRightRadius,
                bottomLeftRadius,bottomLeftRadius,
                bottomRightRadius,bottomRightRadius
        };

        Resources.Theme theme = context.getTheme();

        // Null inset and inner radii give a solid rounded rectangle, filled with the color
        // resolved against the context's theme.
        ShapeDrawable shapeDrawable = new ShapeDrawable(new RoundRectShape(outerRadius,null,null));
        shapeDrawable.getPaint().setColor(context.getResources().getColor(resourceId,theme));
        shapeDrawable.getPaint().setStyle(Paint.Style.FILL);

        return shapeDrawable;
    }



    public void show(LayoutInflater layoutInflater, View view)
    {
        View toastView = layoutInflater.inflate(R.layout.custom_toast,view.findViewById(R.id.toast_root));

        ImageView imageView = toastView.findViewById(R.id.toast_icon);
        if (icon != 0x0)
        {
            imageView.setImageResource(icon);
        }


        if (color != 0x0)
        {
            toastView.findViewById(R.id.toast_root).setBackground(createBackground(color));
        }


        ((TextView) toastView.findViewById(R.id.toast_text)).setText(text);


        Toast toast = new Toast(context);
        // The y offset of 450 is in pixels and is not scaled by density.
        toast.setGravity(Gravity.CENTER_HORIZONTAL,0,450);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(toastView);
        toast.show();
    }
}
