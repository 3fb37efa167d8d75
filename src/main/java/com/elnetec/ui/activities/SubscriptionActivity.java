/*
 * Shows the subscription offer with a trial button, a continue button, a footer with terms and
 * privacy links and, when opened with the "from_login" extra, a language picker row. The language
 * row is labelled from ElneTecApplication.languages; when that list is empty, a ContactLoaderTask
 * fills it and onTaskCompleted chains a LanguageLoaderTask before labelling the row. Choosing a
 * language in ChooseLanguageActivity stores it in SessionManager and relaunches this screen. The
 * screen closes through the continue button, or after a purchase update once the session's
 * subscription state equals 2.
 */
package com.elnetec.ui.activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.util.Pair;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.elnetec.ElneTecApplication;
import com.elnetec.R;
import com.elnetec.callback.TaskCallback;
import com.elnetec.model.Language;
import com.elnetec.session.SessionManager;
import com.elnetec.tasks.ApiTask;
import com.elnetec.task.ContactLoaderTask;
import com.elnetec.task.LanguageLoaderTask;
import com.elnetec.utils.AppConstants;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SubscriptionActivity extends ContentActivity implements TaskCallback {
    private ScrollView scrollContent;
    private TextView languageName;
    private View languageLayout;

    @Override
    public void onTaskStarted(ApiTask task) {
        // Called for each of the two chained loader tasks; only the LanguageLoaderTask completion
        // or a failure hides the progress again.
        showProgress(true);
    }

    @Override
    public void onTaskFailed(ApiTask task, Exception e) {
        showProgress(false);
        showError(e);
    }

    @Override
    public void onTaskCompleted(ApiTask task, Object result) {
        if (task instanceof ContactLoaderTask) {
            // The contact loader's result is a Pair whose first element holds phone contacts and
            // whose second holds languages; both replace the shared application lists rather than
            // adding to them.
            Pair contactAndLanguages = (Pair) result;
            ElneTecApplication.phoneContacts.clear();
            ElneTecApplication.phoneContacts.addAll((Collection) contactAndLanguages.first);
            ElneTecApplication.languages.clear();
            ElneTecApplication.languages.addAll((Collection) contactAndLanguages.second);

            // The loaders run in sequence: languages must be loaded before the names are fetched,
            // and the label below is only set once this second task completes.
            new LanguageLoaderTask(this, this).execute("en");
        } else if (task instanceof LanguageLoaderTask) {
            //setup language
            Map map = (Map) result;
            // putAll merges into the shared map, so names already present for other keys are kept
            // and matching keys are overwritten.
            ElneTecApplication.languageNames.putAll(map);

            showProgress(false);
            Locale locale = getResources().getConfiguration().locale;
            for (Language lang : ElneTecApplication.languages) {
                // Two Chinese special cases come first: locale "zh_CN" picks code "zh-CN" and a
                // bare "zh" locale picks "zh-TW"; otherwise the language part of the locale is
                // compared, so a "fr_FR" locale matches code "fr". The first match wins.
                if ((locale.toString().equalsIgnoreCase("zh_CN") && lang.getCode().equalsIgnoreCase("zh-CN"))
                        || (locale.toString().equalsIgnoreCase("zh") && lang.getCode().equalsIgnoreCase("zh-TW"))
                        || lang.getCode().equalsIgnoreCase(locale.getLanguage().replace("_", "-"))) {
                    languageName.setText(lang.toString());
                    break;
                }
            }
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_subscription;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The request code is not checked, so any OK result is read as a language choice and data
        // must carry a Language under "selected_item".
        if (resultCode == RESULT_OK) {
            Language selectedLanguage = (Language) data.getSerializableExtra("selected_item");
            if (selectedLanguage.getCode().equals("zh-CN")) {
                SessionManager.getInstance(this).setLanguage("zh-CN");
            } else if (selectedLanguage.getCode().equals("zh-TW")) {
                // "zh-TW" is stored as "zh", the same form the locale check above maps back to
                // "zh-TW"; "zh-CN" and every other code are stored unchanged.
                SessionManager.getInstance(this).setLanguage("zh");
            } else {
                SessionManager.getInstance(this).setLanguage(selectedLanguage.getCode());
            }

            // A new instance of this screen replaces the current one, passing on whether the
            // current intent had the "from_login" extra.
            startActivity(new Intent(this, SubscriptionActivity.class)
                    .putExtra("from_login",
                            getIntent().hasExtra("from_login")));
            finish();
        }
    }

    /**
     * Left empty without calling super, so the back key does nothing here.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupWindow();
        initViews();
    }

    @Override
    public void onPurchasesUpdated(BillingResult responseCode, List<Purchase> purchases) {
        // Super runs first so the purchase is handled before the session's subscription state is
        // read.
        super.onPurchasesUpdated(responseCode, purchases);

        int state = SessionManager.getInstance(SubscriptionActivity.this).getSubscriptionState();
        if (state == 2) {
            finish();
        }
    }

    public void initViews() {
        if (!getIntent().hasExtra("from_login")) {
            // INVISIBLE rather than GONE keeps the button's space in the layout while hiding it.
            findViewById(R.id.btnContinue).setVisibility(View.INVISIBLE);
        }

        findViewById(R.id.btnContinue).setOnClickListener(v -> finish());
        findViewById(R.id.btnStartTrial).setOnClickListener(v -> {
            // Only the SKU whose id equals the first AppConstants product starts a billing flow. If
            // none matches, or the list is still empty, the tap does nothing.
            for (SkuDetails skuDetails : skuDetails) {
                // AppConstants.products must hold at least one entry, since index 0 is read on
                // every match attempt.
                if (skuDetails.getSku().equals(AppConstants.products[0].getId())) {
                    BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
                    builder.setSkuDetails(skuDetails);
                    BillingFlowParams params = builder.build();
                    billingClient.launchBillingFlow(SubscriptionActivity.this, params);
                    break;
                }
            }
        });

        ((TextView) findViewById(R.id.tvPaymentPrice))
                .setText(getString(R.string.subscription_msg11).replace("{0}", ""));

        final TextView footer = findViewById(R.id.tvFooter);
        // The footer is built as "msg12 Terms and  Privacy"; each link span starts at index + 1 so
        // the separating space is left out of the bold, clickable range.
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder(getString(R.string.subscription_msg12));
        int index = stringBuilder.length();
        stringBuilder.append(" ").append(getString(R.string.txt_terms));
        StyleSpan sbs = new StyleSpan(Typeface.BOLD);
        // Example: if msg12 is 20 characters and the terms text is 5, the appended text runs to 26
        // and the span covers 21 to 26.
        stringBuilder.setSpan(sbs, index + 1, stringBuilder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        stringBuilder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // The language is read at tap time, so the page follows the language stored in the
                // session when the link is opened.
                String language = SessionManager.getInstance(SubscriptionActivity.this).getLanguage();
                Intent intent = new Intent(SubscriptionActivity.this, BrowserActivity.class);
                intent.putExtra("title", getString(R.string.txt_term_of_use));
                intent.putExtra("url", "https://app.example/terms-and-conditions?lang=" + language);
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // The link keeps the footer's own colour and loses the underline, so it differs
                // from the plain text only by the bold span.
                ds.setColor(footer.getCurrentTextColor());
                ds.setUnderlineText(false);
            }
        }, index + 1, stringBuilder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        stringBuilder.append(" ").append(getString(R.string.txt_and)).append(" ");
        index = stringBuilder.length();
        stringBuilder.append(" ").append(getString(R.string.txt_privacy_policy));
        sbs = new StyleSpan(Typeface.BOLD);
        stringBuilder.setSpan(sbs, index + 1, stringBuilder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        stringBuilder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                String language = SessionManager.getInstance(SubscriptionActivity.this).getLanguage();
                Intent intent = new Intent(SubscriptionActivity.this, BrowserActivity.class);
                intent.putExtra("title", getString(R.string.txt_privacy_policy));
                intent.putExtra("url", "https://app.example/privacy?lang=" + language);
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(footer.getCurrentTextColor());
                ds.setUnderlineText(false);
            }
        }, index + 1, stringBuilder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        footer.setText(stringBuilder);
        // Without LinkMovementMethod the ClickableSpans would draw but never receive taps.
        footer.setMovementMethod(LinkMovementMethod.getInstance());

        languageName = findViewById(R.id.tv_language_name);
        languageLayout = findViewById(R.id.layout_language);
        // The result returns with request code 100 to onActivityResult.
        languageLayout.setOnClickListener(v -> startActivityForResult(new Intent(this, ChooseLanguageActivity.class), 100));
        // This device-locale label is a fallback; the matching loop below or the
        // LanguageLoaderTask completion replaces it when a language code matches.
        languageName.setText(getResources().getConfiguration().locale.getDisplayLanguage());

        if (!getIntent().hasExtra("from_login")) {
            languageLayout.setVisibility(View.GONE);
        } else {
            languageLayout.setVisibility(View.VISIBLE);
            if (!ElneTecApplication.languages.isEmpty()) {
                Locale locale = getResources().getConfiguration().locale;
                for (Language lang : ElneTecApplication.languages) {
                    if ((locale.toString().equalsIgnoreCase("zh_CN") && lang.getCode().equalsIgnoreCase("zh-CN"))
                            || (locale.toString().equalsIgnoreCase("zh") && lang.getCode().equalsIgnoreCase("zh-TW"))
                            || lang.getCode().equalsIgnoreCase(locale.getLanguage().replace("_", "-"))) {
                        languageName.setText(lang.toString());
                        break;
                    }
                }
            } else {
                // When the shared language list is empty, the row keeps the fallback label until
                // the loaders finish and onTaskCompleted relabels it.
                ContactLoaderTask loaderTask = new ContactLoaderTask(this, this);
                loaderTask.execute();
            }
        }

        scrollContent = findViewById(R.id.scroll_content);
        // Posted so the check runs after layout, when getTop and getHeight hold real positions.
        scrollContent.post(new Runnable() {
            @Override
            public void run() {
                // Applies when the content's top is above the parent, or when the visible language
                // row's bottom edge is below the content's top, meaning the two overlap.
                if (scrollContent.getTop() < 0
                        || (languageLayout.getVisibility() == View.VISIBLE
                        && scrollContent.getTop() < (languageLayout.getTop() + languageLayout.getHeight()))) {
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) scrollContent.getLayoutParams();
                    int layoutVisibility = languageLayout.getVisibility();
                    // The view stops being centred and is stretched between an upper anchor and
                    // the parent bottom, so it scrolls instead of overlapping.
                    layoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
                    if (layoutVisibility == View.VISIBLE) {
                        layoutParams.addRule(RelativeLayout.BELOW, R.id.layout_language);
                        layoutParams.removeRule(RelativeLayout.CENTER_IN_PARENT);
                    } else {
                        layoutParams.removeRule(RelativeLayout.CENTER_IN_PARENT);
                        // With the language row hidden, the parent top replaces it as the upper
                        // anchor.
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 1);
                    }
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
                    scrollContent.setLayoutParams(layoutParams);
                    scrollContent.requestLayout();
                }
            }
        });
    }
}
