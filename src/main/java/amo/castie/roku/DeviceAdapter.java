package amo.castie.roku;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The device list. Each row holds "title" = "name:::deviceId", shown as the name, and "icon" =
 * the device kind from CastieGUI.getListIcon ("9" = unknown or the help row). The labels can be
 * hidden to leave a strip of icons.
 */
public class DeviceAdapter extends SimpleAdapter {
    private final Context context;
    private final ArrayList<HashMap<String, String>> rows;
    private boolean labels = true;

    public DeviceAdapter(Context context, ArrayList<HashMap<String, String>> rows, int layout, String[] from, int[] to) {
        super(context, rows, layout, from, to);
        this.context = context;
        this.rows = rows;
    }

    // Takes the rows of list (when it is another list) and redraws
    public void refresh(ArrayList<HashMap<String, String>> list) {
        // Passing the adapter's own list skips the copy; clearing it first would leave it empty.
        if (list != rows) {
            rows.clear();
            rows.addAll(list);
        }
        notifyDataSetChanged();
    }

    public void showLabels(boolean show) {
        labels = show;
        notifyDataSetChanged();
    }

    @Override
    public void setViewText(TextView v, String text) {
        // Shows the part before ":::"; text without ":::" is shown whole.
        v.setText(text.split(":::")[0]);
        // Set on every bind, so recycled rows follow the latest showLabels call.
        v.setVisibility(labels ? View.VISIBLE : View.GONE);
    }

    // Kind n shows drawable device_n when the app has one, else the generic device icon
    @Override
    public void setViewImage(ImageView v, String value) {
        // getIdentifier returns 0 when no drawable named device_<kind> exists.
        int id = context.getResources().getIdentifier("device_" + value, "drawable", context.getPackageName());
        v.setImageResource(id != 0 ? id : R.drawable.castie_device_48_w);
    }
}
