// Stand-in for Firebase phone sign-in (not served here; no SMS is sent and no server is reached).
// verifyPhoneNumber issues a random 6-digit code and a verification id for the number and, as a real
// verification does once the SMS is out, hands the id to the app's onCodeSent callback on the main
// thread. The code itself goes nowhere: a test reads it with getLastIssuedCode(). A credential made
// with getCredential is accepted by FirebaseAuth.signInWithCredential only with the code issued for
// its verification id.
package com.google.firebase.auth;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.FirebaseException;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class PhoneAuthProvider {
    public static final String PROVIDER_ID = "phone";

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<String, String[]> ISSUED = new HashMap<>();
    private static String lastIssuedCode;
    private static PhoneAuthProvider instance;

    private PhoneAuthProvider() {
    }

    public static synchronized PhoneAuthProvider getInstance() {
        if (instance == null) {
            instance = new PhoneAuthProvider();
        }
        return instance;
    }

    public void verifyPhoneNumber(String phoneNumber, long timeout, TimeUnit unit, Activity activity,
                                  OnVerificationStateChangedCallbacks callbacks) {
        verifyPhoneNumber(phoneNumber, timeout, unit, activity, callbacks, null);
    }

    public void verifyPhoneNumber(String phoneNumber, long timeout, TimeUnit unit, Activity activity,
                                  final OnVerificationStateChangedCallbacks callbacks, ForceResendingToken token) {
        Handler main = new Handler(Looper.getMainLooper());
        final String number = phoneNumber == null ? "" : phoneNumber.replaceAll("[\\s()-]", "");
        if (!number.matches("\\+?[0-9]{7,15}")) {
            // A number that fails this local check gets a plain FirebaseException, whereas
            // Firebase reports a malformed number as FirebaseAuthInvalidCredentialsException.
            main.post(new Runnable() {
                @Override
                public void run() {
                    callbacks.onVerificationFailed(new FirebaseException("The format of the phone number provided is incorrect."));
                }
            });
            return;
        }
        // The token argument is ignored, so every call simply issues a fresh code and id, whereas
        // Firebase uses a given token to force resending the SMS.
        final String code = String.format("%06d", RANDOM.nextInt(1000000));
        final String verificationId = UUID.randomUUID().toString();
        synchronized (PhoneAuthProvider.class) {
            ISSUED.put(verificationId, new String[]{number, code});
            lastIssuedCode = code;
        }
        final ForceResendingToken resendToken = new ForceResendingToken(verificationId);
        // onVerificationCompleted is never called by this stub, whereas Firebase calls it when it
        // verifies the number without the user typing a code, by instant verification or SMS
        // auto-retrieval.
        main.post(new Runnable() {
            @Override
            public void run() {
                callbacks.onCodeSent(verificationId, resendToken);
            }
        });
        main.postDelayed(new Runnable() {
            @Override
            public void run() {
                callbacks.onCodeAutoRetrievalTimeOut(verificationId);
            }
        }, unit.toMillis(timeout));
    }

    public static PhoneAuthCredential getCredential(String verificationId, String smsCode) {
        return new PhoneAuthCredential(verificationId, smsCode);
    }

    /** Test hook of this stand-in: the code of the last verification started (the "SMS"), or null. */
    public static synchronized String getLastIssuedCode() {
        return lastIssuedCode;
    }

    /** The phone number verified by this id and code, or null when the code is not the one issued. */
    static synchronized String redeem(String verificationId, String code) {
        String[] issued = verificationId == null ? null : ISSUED.get(verificationId);
        if (issued == null || code == null || !issued[1].equals(code)) {
            return null;
        }
        ISSUED.remove(verificationId);
        return issued[0];
    }

    public abstract static class OnVerificationStateChangedCallbacks {
        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException e);

        public void onCodeSent(String verificationId, ForceResendingToken token) {
        }

        public void onCodeAutoRetrievalTimeOut(String verificationId) {
        }
    }

    public static class ForceResendingToken implements Parcelable {
        private final String verificationId;

        ForceResendingToken(String verificationId) {
            this.verificationId = verificationId;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(verificationId);
        }

        public static final Creator<ForceResendingToken> CREATOR = new Creator<ForceResendingToken>() {
            @Override
            public ForceResendingToken createFromParcel(Parcel in) {
                return new ForceResendingToken(in.readString());
            }

            @Override
            public ForceResendingToken[] newArray(int size) {
                return new ForceResendingToken[size];
            }
        };
    }
}
