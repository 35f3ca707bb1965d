/*
 * Turns a permission result into one boolean, through a single shared instance created when the
 * class loads. The result is true only when the results array is non-empty and every entry equals
 * PERMISSION_GRANTED.
 */
package renrotix.paizhaocaiqie.permission.requestresult;

import android.app.Activity;
import android.content.pm.PackageManager;

/**
 * Reads a permission result: false when anything was denied.
 */
public class RequestPermissionsResultSetApp implements IRequestPermissionsResult {
    private static final RequestPermissionsResultSetApp sInstance = new RequestPermissionsResultSetApp();

    public static RequestPermissionsResultSetApp getInstance() {
        return sInstance;
    }

    @Override
    public boolean doRequestPermissionsResult(Activity activity, String[] permissions, int[] grantResults) {
        // An empty result counts as denied, so a request that was cut short never reads as
        // success.
        if (grantResults.length == 0) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
