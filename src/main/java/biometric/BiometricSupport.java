package biometric;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.biometric.BiometricManager;
import androidx.core.content.ContextCompat;

/**
 * Checks whether biometric authentication can be offered on this device.
 */
public class BiometricSupport {

    /**
     * API 23 or higher.
     */
    public static boolean isSdkVersionSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /** False when the device has no biometric hardware or it is unavailable. */
    public static boolean isHardwareSupported(Context context) {
        // Statuses such as "none enrolled" still count as supported hardware. authenticate then
        // reports them through the enrolment check.
        int result = BiometricManager.from(context).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK);
        return result != BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE
                && result != BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE
                && result != BiometricManager.BIOMETRIC_ERROR_UNSUPPORTED;
    }

    /** True only when at least one biometric is enrolled and can be used now. */
    public static boolean isBiometricEnrolled(Context context) {
        // BIOMETRIC_WEAK accepts class 2 biometrics or stronger, as in isHardwareSupported.
        return BiometricManager.from(context).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK)
                == BiometricManager.BIOMETRIC_SUCCESS;
    }

    public static boolean isPermissionGranted(Context context) {
        // USE_BIOMETRIC from API 28. Earlier releases check the fingerprint permission.
        String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? Manifest.permission.USE_BIOMETRIC : Manifest.permission.USE_FINGERPRINT;
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
