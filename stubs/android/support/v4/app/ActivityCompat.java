// Stand-in for the support library class android.support.v4.app.ActivityCompat,
// written for this app (com.elvabex.diamond).
package android.support.v4.app;

import android.app.Activity;
import android.os.Build;
import android.support.v4.content.ContextCompat;

public class ActivityCompat extends ContextCompat {

    protected ActivityCompat() {
    }

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return activity.shouldShowRequestPermissionRationale(permission);
        }
        return false;
    }

    // Below API 23 permissions are granted at install time, so there is nothing to request.
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // Unlike the library, below API 23 no callback follows.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.requestPermissions(permissions, requestCode);
        }
    }
}
