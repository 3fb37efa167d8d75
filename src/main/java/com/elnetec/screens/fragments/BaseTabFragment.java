/*
 * Base for every page of the main screens. It gives no-op defaults for the host's life cycle,
 * connection and progress events, so a subclass overrides only those it needs, and routes all
 * three error kinds to one short toast.
 */
package com.elnetec.screens.fragments;

import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.elnetec.R;

/**
 * A page of the main screens (a tab of MainActivity2 or a drawer entry of MainActivity). The host
 * forwards its life cycle, connection and error events; each page overrides what it reacts to.
 */
public abstract class BaseTabFragment extends Fragment {

    /** The page became the visible tab. */
    public void onTabSelected() {
    }

    public void onHostPause() {
    }

    public void onHostResume() {
    }

    public void onHostStop() {
    }

    public void onConnected() {
    }

    public void onDisconnected() {
    }

    public void onReconnected() {
    }

    public void showError(Exception error) {
        // Error, notice and failure all show the same toast here; a page overrides one of them to
        // treat that kind differently.
        toast(error, R.string.msg_error_occurred);
    }

    public void showNotice(Exception error) {
        toast(error, R.string.msg_error_occurred);
    }

    public void showFailure(Exception error) {
        toast(error, R.string.msg_error_occurred);
    }

    public void onProgress(int progress) {
    }

    /** True when the page used the back press itself (e.g. to close its search). */
    public boolean handleBackPressed() {
        // By default the page does not consume the press, so the host handles it.
        return false;
    }

    private void toast(Exception error, int fallback) {
        // Skips the toast when the page has no activity or is detached, since there is then no
        // context to show it in.
        if (getActivity() == null || isDetached()) {
            return;
        }
        String message = error != null ? error.getMessage() : null;
        // Shows the exception's message, or the fallback string when the exception or its message
        // is null.
        Toast.makeText(getActivity(), message != null ? message : getString(fallback), Toast.LENGTH_SHORT).show();
    }
}
