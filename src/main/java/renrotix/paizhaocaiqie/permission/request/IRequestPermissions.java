package renrotix.paizhaocaiqie.permission.request;

import android.app.Activity;

/**
 * 请求权限的接口
 */

public interface IRequestPermissions {
    /**
     * 请求权限
     *
     * @param activity       Activity对象
     * @param permissions    权限申请组
     * @param requestCode    请求码
     * @return false -> 请求失败
     */
    boolean requestPermissions(Activity activity, String[] permissions, int requestCode);

}
