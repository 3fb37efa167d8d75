/*
 * A process-wide holder of the current call: a lazily created singleton whose synchronized methods
 * let the call screen record a call with startCall, read it back and clear it with endCall. Call
 * objects are immutable snapshots, so a reference kept after endCall still shows the parties.
 */
package com.elnetec.service.call;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The app's own call state: the call in progress, if any (set and cleared by the call screen).
 * There is no call SDK behind it.
 */
public class CallManager {

    /** A call in progress: the other parties and whether it came in. */
    public static final class Call {
        private final List<String> opponentIds;
        private final boolean incoming;

        Call(List<String> opponentIds, boolean incoming) {
            // The list is copied and then wrapped, so later changes to the caller's list never
            // reach the call.
            this.opponentIds = Collections.unmodifiableList(new ArrayList<>(opponentIds));
            this.incoming = incoming;
        }

        public List<String> getOpponentIds() {
            return opponentIds;
        }

        public boolean isIncoming() {
            return incoming;
        }
    }

    private static CallManager instance;

    private Call currentCall;

    private CallManager() {
    }

    public static synchronized CallManager getInstance(Context context) {
        if (instance == null) {
            instance = new CallManager();
        }
        return instance;
    }

    /** The call in progress, or null. */
    public synchronized Call getCurrentCall() {
        return currentCall;
    }

    /** The other parties of the call in progress (empty when there is none). */
    public synchronized ArrayList<String> getOpponentIds() {
        // Returns a fresh mutable copy on every call, so callers may change it without touching
        // the call; with no call in progress it returns a new empty list.
        return currentCall != null ? new ArrayList<>(currentCall.getOpponentIds()) : new ArrayList<String>();
    }

    /** Records a call with the given parties as the one in progress. */
    public synchronized Call startCall(List<String> opponentIds, boolean incoming) {
        currentCall = new Call(opponentIds, incoming);
        return currentCall;
    }

    /** Ends the call in progress. */
    public synchronized void endCall() {
        currentCall = null;
    }
}
