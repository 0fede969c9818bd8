/*
 * Shows the About screen: the app icon, name and version with build code, a tappable company link
 * and a line of legal links. onViewCreated fills the layout and sends taps on the site name and
 * link title to onClick, which opens the company page in WebActivity. setPrivacyPolicySpan is
 * static so other screens can reuse it. On a device that SettingsLogic reports as a dev phone, a
 * debug section with a server switch is also shown.
 */
package com.milavio.ui.fragments.settings;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.milavio.R;
import com.milavio.application.SimplerApplication;
import com.milavio.logic.PackageLogic;
import com.milavio.logic.SettingsLogic;
import com.milavio.ui.activities.WebActivity;
import com.milavio.ui.fragments.BaseFragment;
import com.milavio.utils.AppUtils;
import com.milavio.utils.StringsUtils;
import com.milavio.utils.ThemeUtils;

public class AboutFragment extends BaseFragment implements View.OnClickListener {

    /**
     * The switch is set to the stored preference before its listener is attached, so showing the
     * current value does not write the preference back; after that, each flip saves the new value
     * at once.
     */
    private void setupServerSwitch(View root) {
        SwitchCompat serverSwitch = root.findViewById(R.id.server_switch);
        serverSwitch.setChecked(SettingsLogic.getInstance().getUseProductionServerPref());
        serverSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SettingsLogic.getInstance().setUseProductionServerPref(isChecked);
            }
        });

        View debugLayout = root.findViewById(R.id.debug_layout);
        debugLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Builds one SpannableStringBuilder over msg and attaches a ClickableSpan for each of the
     * three labels, each calling its own StringsUtils handler with context. useWhiteText forces
     * white link text; otherwise the spans take the link color set on the TextView below.
     */
    public static void setPrivacyPolicySpan(Context context, TextView tv, String msg,
                                            final boolean useWhiteText) {
        // The labels are handed as text to StringsUtils.setSubtextSpan together with msg, so msg
        // is expected to contain them with this exact spelling, as the caller's "Terms of Use,
        // Privacy Policy and CCPA" does.
        String privacyPolicy = "Privacy Policy";
        String termsOfService = "Terms of Use";
        String cCPA = "CCPA";
        SpannableStringBuilder span = new SpannableStringBuilder(msg);

        StringsUtils.setSubtextSpan(span, msg, termsOfService, new ClickableSpan() {
            @Override
            public void onClick(View view) {
                StringsUtils.onTermsOfServiceClick(context);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // super sets the paint to the view's link color, so the white override must come
                // after it or it would be lost.
                super.updateDrawState(ds);
                ds.setUnderlineText(true);
                if (useWhiteText) {
                    ds.setColor(Color.WHITE);
                }
            }
        });

        StringsUtils.setSubtextSpan(span, msg, privacyPolicy, new ClickableSpan() {
            @Override
            public void onClick(View view) {
                StringsUtils.onPrivacyPolicyClick(context);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(true);
                if (useWhiteText) {
                    ds.setColor(Color.WHITE);
                }
            }
        });

        StringsUtils.setSubtextSpan(span, msg, cCPA, new ClickableSpan() {
            @Override
            public void onClick(View view) {
                StringsUtils.onCCPAClick(context);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(true);
                if (useWhiteText) {
                    ds.setColor(Color.WHITE);
                }
            }
        });

        // Without LinkMovementMethod the spans would render but taps would not reach their
        // onClick. The transparent highlight stops a tapped label from being tinted on press.
        tv.setText(span);
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        tv.setLinkTextColor(SettingsLogic.getPrimaryColor());
        tv.setHighlightColor(Color.TRANSPARENT);
    }

    /**
     * Both the site name and the link title share this listener. The slide-up animation is applied
     * right after startActivity so that it governs this transition.
     */
    @Override
    public void onClick(View v) {

        Intent intent = new Intent(SimplerApplication.getContext(), WebActivity.class);
        intent.putExtra(WebActivity.URL_KEY, "https://www.company.example");
        intent.putExtra(WebActivity.TITLE_KEY, getString(R.string.Company_name));
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.activity_slide_up, R.anim.no_animation);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_about, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.About);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        }

        TextView versionTextView = view.findViewById(R.id.version_text_view);
        TextView siteNameTextView = view.findViewById(R.id.link_text_view);
        TextView linkTextView = view.findViewById(R.id.link_title_text_view);
        TextView appNameTextView = view.findViewById(R.id.app_name_textView);
        ImageView appIconImageView = view.findViewById(R.id.app_icon_imageView);

        // For example, version name 5.2 and version code 310 give "Version 5.2 (310)".
        String simplerVersion = "Version " + SettingsLogic.getInstance().getSimplerVersion(getActivity()) + " (" + AppUtils.Companion.getVersionCode(requireContext()) + ")";
        versionTextView.setText(simplerVersion);
        // The site name keeps its layout text but gets a URLSpan over its full length so it is
        // drawn as a link. No movement method is set, so the "#" target is not followed; the tap
        // is handled by the click listener instead.
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append(siteNameTextView.getText());
        ssb.setSpan(new URLSpan("#"), 0, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        siteNameTextView.setText(ssb, TextView.BufferType.SPANNABLE);
        siteNameTextView.setLinkTextColor(SettingsLogic.getPrimaryColor());
        siteNameTextView.setOnClickListener(this);
        siteNameTextView.setTextColor(SettingsLogic.getPrimaryColor());
        linkTextView.setOnClickListener(this);

        PackageLogic packageLogic = PackageLogic.getInstance();
        appIconImageView.setImageResource(packageLogic.getAppAboutIconResId());
        appNameTextView.setText(packageLogic.getAppName(getActivity()));

        setThemeValues(view);

        appNameTextView.setTextColor(getResources().getColor(ThemeUtils.getTitleColor()));
        versionTextView.setTextColor(getResources().getColor(ThemeUtils.getSubtitleColor()));
        linkTextView.setTextColor(getResources().getColor(ThemeUtils.getSubtitleColor()));

        // Only dev phones get the server switch and the visible debug section.
        if (SettingsLogic.getInstance().isDevPhone()) {
            setupServerSwitch(view);
        }

        TextView termsTextView = view.findViewById(R.id.terms_textView);
        String terms = "Terms of Use, Privacy Policy and CCPA";
        // Passes false so the legal labels are drawn in the primary link color rather than white.
        setPrivacyPolicySpan(getContext(), termsTextView, terms, false);
        termsTextView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void setThemeValues(View view) {
        view.setBackgroundResource(ThemeUtils.getScreenBackgroundColor());
    }
}
