// Stand-in for Firebase Authentication (not served here; no Firebase server is reached). Signing in with
// a PhoneAuthCredential succeeds only with the code that PhoneAuthProvider issued for that verification
// id; any other code, or an unknown id, fails with a FirebaseException.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseException;

public class FirebaseAuth {
    private static FirebaseAuth instance;
    private String currentPhoneNumber;

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        // Any credential other than a phone one fails here, while Firebase also signs in with
        // other credentials, such as email or Google ones.
        if (!(credential instanceof PhoneAuthCredential)) {
            source.setException(new FirebaseException("unsupported credential"));
            return source.getTask();
        }
        PhoneAuthCredential phone = (PhoneAuthCredential) credential;
        final String number = PhoneAuthProvider.redeem(phone.getVerificationId(), phone.getSmsCode());
        if (number == null) {
            source.setException(new FirebaseException("The sms verification code used to create the phone auth credential is invalid."));
        } else {
            synchronized (this) {
                currentPhoneNumber = number;
            }
            source.setResult(new AuthResult() {
                @Override
                public String getPhoneNumber() {
                    return number;
                }
            });
        }
        return source.getTask();
    }

    public synchronized void signOut() {
        currentPhoneNumber = null;
    }
}
