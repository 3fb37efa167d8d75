/*
 * Base activity for the app's screens. In onCreate it applies the session language before the
 * superclass runs, sets the soft-keyboard mode, inflates the optional layout and opens a Play
 * Billing connection. onDestroy closes that connection again. Billing runs in two steps: when
 * setup succeeds, the subscription products are queried into skuDetails, and isReady is raised
 * whether the query succeeds or fails. Purchase updates come back through onPurchasesUpdated,
 * which writes the subscription state to SessionManager. Subclasses also get a progress overlay
 * that is built on first use, plus toast, alert and premium-dialog helpers that share one way of
 * choosing an error message.
 */
package com.elnetec.ui.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.elnetec.ElneTecApplication;
import com.elnetec.R;
import com.elnetec.api.error.ApiException;
import com.elnetec.session.SessionManager;
import com.elnetec.utils.AppConstants;
import com.elnetec.widget.dialogs.PremiumDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Base of the chat app's screens: applies the user's language, sets the layout of
 * {@link #getLayoutId()} (none when 0), shows progress, errors and alerts, and keeps the Play
 * Billing connection of the subscription (state 2 = subscribed, stored in SessionManager).
 * {@link #isReady} turns true once the subscription products have been queried, or billing could
 * not be set up.
 */
public abstract class ContentActivity extends AppCompatActivity implements PurchasesUpdatedListener {

    /**
     * Written to the session by onPurchasesUpdated once a listed product is purchased.
     */
    protected static final int SUBSCRIPTION_ACTIVE = 2;

    /**
     * Set only from billing callbacks and read by other code, so it is volatile for cross-thread
     * visibility. True does not mean skuDetails is filled: it is also raised after a failed setup,
     * a disconnection or a failed query.
     */
    protected volatile boolean isReady = false;
    protected BillingClient billingClient;
    /**
     * Replaced as a whole only on a successful query. Otherwise it keeps its earlier contents,
     * which is an empty list until the first success.
     */
    protected final List<SkuDetails> skuDetails = new ArrayList<>();
    /**
     * Overlay built on the first showProgress(true) and reused after that; null until then.
     */
    private View progressView;

    /** The layout of the screen, or 0 for a screen without one. */
    public int getLayoutId() {
        return 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate and before setContentView, so the layout is inflated with the
        // chosen locale's resources.
        applyLocale();
        super.onCreate(savedInstanceState);
        setupWindow();
        if (getLayoutId() != 0) {
            setContentView(getLayoutId());
        }
        // A new client is built on every creation; onDestroy ends its connection.
        setupBilling();
    }

    @Override
    protected void onDestroy() {
        if (billingClient != null) {
            billingClient.endConnection();
        }
        super.onDestroy();
    }

    /** Sets the default and configuration locale to the language stored in the session. */
    protected void applyLocale() {
        String language = SessionManager.getInstance(this).getLanguage();
        // An empty or missing language leaves the system locale unchanged.
        if (TextUtils.isEmpty(language)) {
            return;
        }
        // Splits on '-' or '_'. For example, "pt-BR" gives ["pt","BR"] and so Locale("pt","BR"),
        // while "en" gives Locale("en"). Any third part is ignored.
        String[] parts = language.split("[-_]");
        Locale locale = parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
        Locale.setDefault(locale);
        // Copies the current configuration so that only the locale differs from it.
        Configuration config = new Configuration(getBaseContext().getResources().getConfiguration());
        config.setLocale(locale);
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
    }

    /** Window setup, run before the content is set: the window resizes for the soft keyboard. */
    protected void setupWindow() {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /**
     * Signs the user out locally: forgets the token, password and user of the session and the
     * cached signed-in contact. The phone number stays, so the login screen can offer it again.
     */
    public static void resetLoginState(Context context) {
        SessionManager.getInstance(context).clearLogin();
        ElneTecApplication.resetOwnContact();
    }

    // Progress and messages

    /** Shows or hides an indeterminate progress spinner over the screen. */
    public void showProgress(boolean show) {
        if (show) {
            // Built once and added to android.R.id.content at full size. Because it is clickable,
            // it takes the touches meant for the views underneath while it is visible.
            if (progressView == null) {
                FrameLayout overlay = new FrameLayout(this);
                overlay.setClickable(true);
                ProgressBar bar = new ProgressBar(this);
                overlay.addView(bar, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
                ((ViewGroup) findViewById(android.R.id.content)).addView(overlay, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                progressView = overlay;
            }
            progressView.setVisibility(View.VISIBLE);
            // Views added to the content after the overlay would otherwise be drawn over it.
            progressView.bringToFront();
        } else if (progressView != null) {
            // The overlay is hidden but kept in the hierarchy, so the next showProgress(true)
            // reuses it.
            progressView.setVisibility(View.GONE);
        }
    }

    public void showMessage(int stringRes) {
        Toast.makeText(this, stringRes, Toast.LENGTH_SHORT).show();
    }

    public void showErrorMessage(String message) {
        // A null or empty message falls back to the generic error text.
        Toast.makeText(this, TextUtils.isEmpty(message) ? getString(R.string.msg_unknown_error) : message,
                Toast.LENGTH_LONG).show();
    }

    /**
     * Tells the user about a failed operation: the server's message for an ApiException, a
     * network message for an IOException, a generic message otherwise.
     */
    public void showError(Exception error) {
        showErrorMessage(getErrorMessage(error));
    }

    protected String getErrorMessage(Throwable error) {
        // An ApiException with no message is not returned here and falls through to the checks
        // below.
        if (error instanceof ApiException && !TextUtils.isEmpty(error.getMessage())) {
            return error.getMessage();
        }
        if (error instanceof IOException) {
            return getString(R.string.msg_network_error);
        }
        return getString(R.string.msg_unknown_error);
    }

    public void showAlert(String title, String message) {
        // No dialog is shown while the activity is finishing, since its window is going away.
        if (isFinishing()) {
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Shows the premium dialog (a new one when null is given); the listener, if any, hears when
     * it is dismissed.
     */
    public void showPremiumDialog(PremiumDialog dialog, final DialogInterface.OnDismissListener listener) {
        // The same instance is used for the destroy check below and for show, so the listener
        // fires for this dialog only.
        final PremiumDialog shown = dialog != null ? dialog : new PremiumDialog();
        final FragmentManager manager = getSupportFragmentManager();
        if (listener != null) {
            // Registered non-recursively, so it only sees fragments of this manager. It
            // unregisters itself when the shown dialog is destroyed and only then calls the
            // listener; until that happens it stays registered.
            manager.registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
                @Override
                public void onFragmentDestroyed(@NonNull FragmentManager fm, @NonNull Fragment f) {
                    if (f == shown) {
                        fm.unregisterFragmentLifecycleCallbacks(this);
                        listener.onDismiss(shown.getDialog());
                    }
                }
            }, false);
        }
        shown.show(manager, "premium");
    }

    // Billing

    private void setupBilling() {
        // The activity itself receives purchase updates. enablePendingPurchases is required by the
        // billing library's builder.
        billingClient = BillingClient.newBuilder(this).setListener(this).enablePendingPurchases().build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Only a successful setup goes on to the product query; any other response code
                // ends the wait at once.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    querySkuDetails();
                } else {
                    isReady = true;
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A lost connection also counts as ready; no reconnect is attempted here.
                isReady = true;
            }
        });
    }

    private void querySkuDetails() {
        List<String> skus = new ArrayList<>();
        // Every product id in AppConstants.products is asked for, as a subscription.
        for (AppConstants.Product source : AppConstants.products) {
            skus.add(source.getId());
        }
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(skus)
                .setType(BillingClient.SkuType.SUBS)
                .build();
        billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
                // On an error code or a null list the previous details are kept. The line after
                // this block raises isReady either way.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
                    skuDetails.clear();
                    skuDetails.addAll(list);
                }
                isReady = true;
            }
        });
    }

    /** A completed purchase of one of the subscription products marks the session subscribed. */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Results that are not OK, such as cancellations and errors, are ignored, and so is a null
        // list.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null) {
            return;
        }
        for (Purchase purchase : purchases) {
            // Pending and other non-final purchases do not count; only PURCHASED sets the state.
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                continue;
            }
            for (AppConstants.Product source : AppConstants.products) {
                // A purchase whose sku matches any listed product marks the session subscribed.
                // Repeated matches just write the same value again.
                if (source.getId().equals(purchase.getSku())) {
                    SessionManager.getInstance(this).setSubscriptionState(SUBSCRIPTION_ACTIVE);
                }
            }
        }
    }
}
