// Stand-in for the ToastCompat library (amo.castie.toast): a Toast that shows through the normal Toast API.
package amo.castie.toast;

import android.content.Context;
import android.widget.Toast;

public class ToastCompat extends Toast {
    private final Toast toast;

    private ToastCompat(Context context, Toast toast) {
        super(context);
        this.toast = toast;
    }

    public static ToastCompat makeText(Context context, CharSequence text, int duration) {
        return new ToastCompat(context, Toast.makeText(context, text, duration));
    }

    @Override
    public void show() { toast.show(); }
}
