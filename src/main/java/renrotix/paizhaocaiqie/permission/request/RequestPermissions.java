package renrotix.paizhaocaiqie.permission.request;

import android.app.Activity;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks only for the permissions not yet granted.
 */
public class RequestPermissions implements IRequestPermissions {
    private static final RequestPermissions sInstance = new RequestPermissions();

    public static RequestPermissions getInstance() {
        return sInstance;
    }

    /**
     * @return true when everything was granted already, false when a request was made and its
     * result will come to the activity's onRequestPermissionsResult
     */
    @Override
    public boolean requestPermissions(Activity activity, String[] permissions, int requestCode) {
        List<String> missing = new ArrayList<String>();
        for (String permission : permissions) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            return true;
        }
        activity.requestPermissions(missing.toArray(new String[0]), requestCode);
        return false;
    }
}
