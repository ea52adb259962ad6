/*
 * Each BiometricAuthenticator.authenticate call reports through this interface: the first five
 * methods when a pre-check or prompt creation fails, the others from the running prompt.
 */
package biometric;

/**
 * Receives the outcome of a biometric authentication started by BiometricAuthenticator.
 */
public interface BiometricCallback {
    void onSdkVersionNotSupported();
    void onBiometricAuthenticationNotSupported();
    void onBiometricAuthenticationNotAvailable();
    void onBiometricAuthenticationPermissionNotGranted();
    void onBiometricAuthenticationInternalError(String error);
    void onAuthenticationFailed();
    void onAuthenticationCancelled();
    void onAuthenticationSuccessful();
    void onAuthenticationHelp(int helpCode, CharSequence helpString);
    void onAuthenticationError(int errorCode, CharSequence errString);
}
