package renrotix.paizhaocaiqie.permission.requestresult;

import android.app.Activity;

/**
 * 处理请求结果的接口
 */

public interface IRequestPermissionsResult {
    /**
     * 处理应用权限请求结果
     * @param activity
     * @param permissions the requested permissions. Never null.
     * @param grantResults the grant results for the corresponding permissions
     *                     which is either {@link android.content.pm.PackageManager#PERMISSION_GRANTED}
     *                     or {@link android.content.pm.PackageManager#PERMISSION_DENIED}. Never null.
     * @return false -> 请求失败
     */
    boolean doRequestPermissionsResult(Activity activity, String[] permissions, int[] grantResults);
}
