/*
 * Holds one shared integer constant, 100, which serves as a request code.
 */
package renrotix.paizhaocaiqie.permission;

/**
 * 权限请求码
 */
public class PermissionUtils {
    public static final int ResultCode1 = 100;
}
