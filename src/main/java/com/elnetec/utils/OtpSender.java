/*
 * Wraps Firebase phone auth in three steps that must run in order. sendCode starts verification
 * and delivers a verification id to the caller's callbacks. getCredential pairs that id with the
 * typed code. verifyCredential signs in and reports through Callback. The class keeps no state, so
 * the caller must hold the verification id between the first two steps.
 */
package com.elnetec.utils;

import android.app.Activity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;

import java.util.concurrent.TimeUnit;

/**
 * The phone-number check of login and sign-up: sends the SMS code through Firebase phone auth
 * and signs in with the credential built from the code the user typed.
 */
public final class OtpSender {

    /** Seconds the SMS code waits for auto-retrieval before the code must be typed. */
    private static final long TIMEOUT_SECONDS = 60;

    /**
     * The result of verifyCredential: exactly one method is called per completed sign-in, unless
     * the activity is finishing by then.
     */
    public interface Callback {
        void onSuccess();

        void onError(Exception e);
    }

    private OtpSender() {
    }

    /**
     * Sends a code to the number (international form, with the dial code). The callbacks hear
     * onCodeSent with the verification id, onVerificationCompleted when the code was retrieved
     * on the device, or onVerificationFailed.
     */
    public static void sendCode(Activity activity, String phoneNumber,
                                PhoneAuthProvider.OnVerificationStateChangedCallbacks callbacks) {
        // If the 60 seconds pass without the code being retrieved on the device, the callbacks
        // hear onCodeAutoRetrievalTimeOut.
        PhoneAuthProvider.getInstance().verifyPhoneNumber(phoneNumber, TIMEOUT_SECONDS, TimeUnit.SECONDS,
                activity, callbacks);
    }

    /** The credential for the code the user typed, for the verification id of the last send. */
    public static PhoneAuthCredential getCredential(String verificationId, String code) {
        // The credential is built locally; a wrong code is only found out when signing in with it.
        return PhoneAuthProvider.getCredential(verificationId, code);
    }

    /** Signs in with the credential; the callback hears whether the code was right. */
    public static void verifyCredential(Activity activity, PhoneAuthCredential credential, final Callback callback) {
        FirebaseAuth.getInstance().signInWithCredential(credential).addOnCompleteListener(task -> {
            // A result that arrives after the activity has started finishing is dropped, so a
            // closing screen never receives a callback.
            if (activity.isFinishing()) {
                return;
            }
            if (task.isSuccessful()) {
                callback.onSuccess();
            } else {
                // task.getException() can be null on failure, so a generic exception is
                // substituted and onError never receives null.
                callback.onError(task.getException() != null ? task.getException()
                        : new Exception("Phone verification failed"));
            }
        });
    }
}
