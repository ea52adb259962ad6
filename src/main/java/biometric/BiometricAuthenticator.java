/*
 * Wraps the androidx BiometricPrompt. The builder collects the prompt texts, the constructor turns
 * them into a PromptInfo, and authenticate runs the BiometricSupport checks before it shows the
 * prompt. Every outcome, including a failed check, goes to the BiometricCallback passed to
 * authenticate. The prompt is kept so cancelAuthentication can close it later.
 */
package biometric;

import android.content.Context;

import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

/**
 * Shows the system biometric prompt (androidx BiometricPrompt) and reports to a BiometricCallback.
 */
public class BiometricAuthenticator {

    private final Context context;
    private final BiometricPrompt.PromptInfo promptInfo;
    private BiometricCallback callback;
    private BiometricPrompt prompt;

    /**
     * Title and negative button text must be non-empty here, because PromptInfo.Builder.build
     * rejects a prompt without them and this constructor then throws.
     */
    private BiometricAuthenticator(BiometricAuthenticatorBuilder builder) {
        context = builder.context;
        promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(builder.title)
                .setSubtitle(builder.subtitle)
                .setDescription(builder.description)
                .setNegativeButtonText(builder.negativeButtonText)
                .build();
    }

    /**
     * authenticate overwrites this field with its own argument, so a callback set here is replaced
     * by the one passed there.
     */
    public BiometricAuthenticator setCallback(BiometricCallback callback) {
        this.callback = callback;
        return this;
    }

    public void authenticate(BiometricCallback biometricCallback) {
        callback = biometricCallback;
        // The checks run in this order and only the first one that fails is reported. For example,
        // an old SDK never reaches the hardware or enrolment checks, and no prompt is created.
        if (!BiometricSupport.isSdkVersionSupported()) {
            callback.onSdkVersionNotSupported();
        } else if (!BiometricSupport.isHardwareSupported(context)) {
            callback.onBiometricAuthenticationNotSupported();
        } else if (!BiometricSupport.isBiometricEnrolled(context)) {
            callback.onBiometricAuthenticationNotAvailable();
        } else if (!BiometricSupport.isPermissionGranted(context)) {
            callback.onBiometricAuthenticationPermissionNotGranted();
        } else {
            try {
                // The context must be a FragmentActivity, or the cast throws and the catch reports
                // it as an internal error. The main executor delivers the prompt events on the
                // main thread.
                prompt = new BiometricPrompt((FragmentActivity) context, ContextCompat.getMainExecutor(context),
                        new BiometricPrompt.AuthenticationCallback() {
                            @Override
                            public void onAuthenticationError(int errorCode, CharSequence errString) {
                                // The negative button, a user dismissal and a system cancel are
                                // all reported as cancellation. Any other code is passed on with
                                // its message.
                                if (errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON
                                        || errorCode == BiometricPrompt.ERROR_USER_CANCELED
                                        || errorCode == BiometricPrompt.ERROR_CANCELED) {
                                    callback.onAuthenticationCancelled();
                                } else {
                                    callback.onAuthenticationError(errorCode, errString);
                                }
                            }

                            @Override
                            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                                callback.onAuthenticationSuccessful();
                            }

                            // Fires for each biometric that is read but not recognised. The prompt
                            // stays up, so this can come several times before a success or an
                            // error.
                            @Override
                            public void onAuthenticationFailed() {
                                callback.onAuthenticationFailed();
                            }
                        });
                prompt.authenticate(promptInfo);
            } catch (Exception e) {
                callback.onBiometricAuthenticationInternalError(e.toString());
            }
        }
    }

    /**
     * Does nothing until authenticate has created a prompt.
     */
    public void cancelAuthentication() {
        if (prompt != null) {
            prompt.cancelAuthentication();
        }
    }

    public static class BiometricAuthenticatorBuilder {

        private final Context context;
        private String title, subtitle, description, negativeButtonText;

        public BiometricAuthenticatorBuilder(Context context) {
            this.context = context;
        }

        public BiometricAuthenticatorBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        public BiometricAuthenticatorBuilder setSubtitle(String subtitle) {
            this.subtitle = subtitle;
            return this;
        }

        public BiometricAuthenticatorBuilder setDescription(String description) {
            this.description = description;
            return this;
        }

        public BiometricAuthenticatorBuilder setNegativeButtonText(String negativeButtonText) {
            this.negativeButtonText = negativeButtonText;
            return this;
        }

        public BiometricAuthenticator build() {
            return new BiometricAuthenticator(this);
        }
    }
}
