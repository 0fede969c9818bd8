/*
 * Shows the account settings: a switch for sharing contact data and a button that deletes the
 * user's data. The switch starts from the stored opt-in preference. Turning it off either
 * completes at once or asks for confirmation first, while turning it on keeps it on. Changes are
 * held in fields and written to OptOutLogic only in onStop, together with a CallerIdEvent.
 * Deleting data goes through DeleteDataDialog and UserViewModel; on success it signs the user out
 * and restarts the main activity.
 */
package com.milavio.ui.fragments.settings;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.loader.content.Loader;

import com.milavio.R;
import com.milavio.domain.features.user.UserInteractor;
import com.milavio.events.CallerIdEvent;
import com.milavio.logic.OptOutLogic;
import com.milavio.logic.PackageLogic;
import com.milavio.logic.UploadLogic;
import com.milavio.logic.UserManager;
import com.milavio.model.DataWrapper;
import com.milavio.model.responds.BaseResponse;
import com.milavio.ui.fragments.BaseFragment;
import com.milavio.utils.AnalyticsUtils;
import com.milavio.utils.DialogUtils;
import com.milavio.utils.MainActivityUtils;
import com.milavio.utils.PrivacyUtils;
import com.milavio.utils.StringsUtils;
import com.milavio.utils.ThemeUtils;
import com.milavio.utils.ViewUtilsKt;
import com.milavio.viewmodel.UserViewModel;

import java.util.HashMap;

import kotlin.Lazy;

import org.greenrobot.eventbus.EventBus;
import org.koin.java.KoinJavaComponent;

public class AccountFragment extends BaseFragment implements DeleteDataDialog.OnDeleteDataConfirmListener {

    /**
     * Argument key for a boolean saying the screen was opened from the GDPR popup; if the key is
     * absent, the value is treated as false.
     */
    public static final String ARG_CAME_FROM_GDPR_POPUP = "arg_came_from_gdpr_popup";

    private SwitchCompat optOutSwitch;
    private TextView deleteDataButton;
    private Handler handler;
    /**
     * Loaded from OptOutLogic in onCreate, replaced by an empty map when an opt-out is saved, and
     * written back in onStop.
     */
    private HashMap optOutContactsMap;
    /**
     * The opt-in value as stored at creation. The switch never updates it, so it tells whether the
     * user was opted in before this visit.
     */
    private boolean optInPref;
    /**
     * Set on any switch change; onStop persists state only when this is true.
     */
    private boolean optInChanged;
    private boolean cameFromGdprPopup;
    private boolean shouldShowGdprPopup;
    /**
     * Resolved lazily through Koin, so the UserInteractor is obtained only when a delete succeeds.
     */
    private Lazy<UserInteractor> userInteractorLazy = KoinJavaComponent.inject(UserInteractor.class);
    private UserViewModel userViewModel;


    private void showOptOutConfirmDialog() {
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the positive button completes the opt-out; any other button turns the
                // switch back on.
                if (Dialog.BUTTON_POSITIVE == which) {
                    onOptOutCompleted();
                } else {
                    optOutSwitch.setChecked(true);
                }
            }
        };

        String title = getString(R.string.Are_you_sure);
        String message = getString(R.string.by_switching_off_this_toggle_you_will_not_enjoy_simpler_cloud_services, PackageLogic.getInstance().getAppName(requireContext()));

        Dialog dialog = DialogUtils.createTwoButtonsDialog(getContext(), title, message,
                getString(R.string.Switch_off), getString(R.string.Cancel), onClickListener);
        dialog.show();
    }

    private void setupViews(View view) {
        optOutSwitch = view.findViewById(R.id.opt_out_switch);
        ViewUtilsKt.setThemeColor(optOutSwitch);
        // The checked state is set before the listener is attached, so the initial value does not
        // run handleOptInChange.
        optOutSwitch.setChecked(optInPref);
        optOutSwitch.setOnCheckedChangeListener(
                (buttonView, isChecked) -> onOptOutSwitchChanged(buttonView, isChecked)
        );
        int redColor = getResources().getColor(ThemeUtils.getRedColor());
        deleteDataButton = view.findViewById(R.id.delete_data_title_Button);
        deleteDataButton.setTextColor(redColor);
        deleteDataButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDeleteDataDialog();
            }
        });

        int dividerColor = ThemeUtils.getDividerColor();
        view.findViewById(R.id.dividerTop).setBackgroundResource(dividerColor);
        view.findViewById(R.id.dividerBottom).setBackgroundResource(dividerColor);
    }

    private void onOptOutSwitchChanged(CompoundButton buttonView, boolean isChecked) {
        handleOptInChange(isChecked);
    }

    /**
     * Turning the switch off completes the opt-out without asking while the GDPR popup is pending;
     * otherwise the user confirms first. The click is logged only for users who started this visit
     * opted in. Turning it on re-asserts the checked state.
     */
    private void handleOptInChange(boolean isOptedIn) {
        optInChanged = true;

        if (!isOptedIn) {
            if (shouldShowGdprPopup) {
                onOptOutCompleted();
            } else {
                showOptOutConfirmDialog();
            }

            if (optInPref) {
                AnalyticsUtils.accountScreenOptOutClick(getContext());
            }
        } else {
            setOptInChecked();
        }
    }

    private void setOptInChecked() {
        optOutSwitch.setChecked(true);

        // Opened from the GDPR popup, the state is left for onStop to persist, without the notice
        // or the map reset.
        if (cameFromGdprPopup) {
            return;
        }

        saveOptOutState();
    }

    private void onOptOutCompleted() {
        optOutSwitch.setChecked(false);

        // Completion is logged only for users who were opted in when the fragment was created.
        if (optInPref) {
            AnalyticsUtils.accountScreenOptOutCompleted(getContext());
        }

        if (cameFromGdprPopup) {
            return;
        }

        saveOptOutState();
    }

    /**
     * Does nothing while the switch is on. When it is off, the user is told the change can take up
     * to 24 hours, and the opted-out contacts map is replaced by an empty one, which onStop then
     * writes.
     */
    private void saveOptOutState() {
        if (optOutSwitch.isChecked()) {
            return;
        }

        showDelayedNoticeDialog();
        optOutContactsMap = new HashMap();
    }

    /**
     * Missing arguments and a missing key both mean the screen was not opened from the GDPR popup.
     * The GDPR-popup check is also read here because the title choice and the switch behavior
     * depend on it.
     */
    private void readArguments() {
        Bundle arguments = getArguments();
        if (arguments != null && arguments.containsKey(ARG_CAME_FROM_GDPR_POPUP)) {
            cameFromGdprPopup = (boolean) arguments.get(ARG_CAME_FROM_GDPR_POPUP);
        } else {
            cameFromGdprPopup = false;
        }

        shouldShowGdprPopup = PrivacyUtils.shouldShowGdprPopup(getContext());
    }

    private void showDeleteDataDialog() {
        FragmentManager fragmentManager = getChildFragmentManager();
        new DeleteDataDialog().show(fragmentManager, "DeleteDataDialog");
    }

    private void showDelayedNoticeDialog() {
        // Posting to the main looper shows the dialog after the current switch callback returns.
        // isAdded skips it if the fragment was detached in the meantime.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    String message = getString(R.string.please_note_that_it_can_take_up_to_24_hours_before_this_action_will_fully_take_effect);
                    DialogUtils.createSingleButtonDialog(getContext(), message, getString(R.string.OK), null).show();
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        optOutContactsMap = OptOutLogic.getInstance().readOptOutContactsMap();
        // Created here so that showDelayedNoticeDialog can post from any later callback.
        handler = new Handler(Looper.getMainLooper());
        optInPref = OptOutLogic.getInstance().readOptInPref();
        optInChanged = false;
        userViewModel = ViewModelProviders.of(this).get(UserViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_account, container, false);
    }

    @Override
    public void onDeleteDataConfirm(boolean isConfirmed) {
        if (isConfirmed) {
            showProgressDialog();
            userViewModel.deleteUser().observe(this, new Observer<DataWrapper<BaseResponse>>() {
                @Override
                public void onChanged(DataWrapper<BaseResponse> response) {
                    onDeleteDataResult(response);
                }
            });
        }
    }

    /**
     * A result code of 0 counts as success: the user is signed out, the app is marked as on its
     * first run, the opt-in is set to 0, and the main activity is started while finishAffinity
     * closes this task's activities. A non-zero code shows the server's message. A failure without
     * data shows the exception's message, or a generic one when that is empty.
     */
    private void onDeleteDataResult(DataWrapper<BaseResponse> response) {
        dismissProgressDialog();
        if (response.getData() != null) {
            if (response.getData().getResultCode() == 0) {
                UserManager.Companion.getInstance().signOut();
                PackageLogic.getInstance().setFirstRun(true);
                userInteractorLazy.getValue().setLushaOptIn(0);

                Intent intent = MainActivityUtils.INSTANCE.getMainActivityIntent(requireContext());
                startActivity(intent);
                requireActivity().finishAffinity();
                return;
            }
            Toast.makeText(getContext(), response.getData().getMessage(), Toast.LENGTH_SHORT).show();
        } else if (response.getThrowable() != null) {
            String defaultErrorMessage = getResources().getString(R.string.Something_went_wrong);
            String errorMessage = StringsUtils.isNullOrEmpty(response.getThrowable().getMessage()) ? defaultErrorMessage : response.getThrowable().getMessage();
            Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Switch changes are saved when the screen stops, not at each flip; the event is posted
        // before the preference and map are written.
        if (optInChanged) {
            boolean isChecked = optOutSwitch.isChecked();

            UploadLogic.getInstance();
            OptOutLogic optOutLogic = OptOutLogic.getInstance();

            EventBus.getDefault().post(new CallerIdEvent());

            optOutLogic.writeOptInPref(isChecked);
            optOutLogic.writeOptOutContactsMap(optOutContactsMap);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.account);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        }

        TextView optOutTitleTextView = view.findViewById(R.id.opt_out_title_text_view);
        TextView optOutSubtitleTextView = view.findViewById(R.id.opt_out_subtitle_text_view);
        optOutTitleTextView.setTextColor(ContextCompat.getColor(getContext(), ThemeUtils.getTitleColor()));
        optOutSubtitleTextView.setTextColor(ContextCompat.getColor(getContext(), ThemeUtils.getSubtitleColor()));

        // Must run before setupViews, so the flags are set before the switch listener can fire and
        // before the title is chosen below.
        readArguments();
        setupViews(view);

        String title;
        String subtitle;
        if (shouldShowGdprPopup) {
            title = "Share Contacts Data for fraud prevention";
            subtitle = "Share my contacts’ details information to identify SPAM, and verification purposes (Disabling will prevent using Caller ID feature). For more  read our  Privacy Policy";
        } else {
            title = getContext().getString(R.string.share_my_account_info);
            subtitle = getContext().getString(R.string.i_agree_to_share_my_contacts_to_enable_the_app_functionality);
        }

        optOutTitleTextView.setText(title);
        // Only the "Privacy Policy" label in the subtitle becomes a link.
        StringsUtils.setPrivacyPolicySpan(getContext(), optOutSubtitleTextView, "Privacy Policy", subtitle, false);

        // Any loader with id 0 still held by this fragment's loader manager is destroyed.
        Loader loader = getLoaderManager().getLoader(0);
        if (loader != null) {
            getLoaderManager().destroyLoader(0);
        }

        // When opened from the GDPR popup, only the sharing switch remains visible.
        if (cameFromGdprPopup) {
            // Hide delete account
            deleteDataButton.setVisibility(View.GONE);

            // Adjust visibility of dividers
            view.findViewById(R.id.dividerTop).setVisibility(View.GONE);
            view.findViewById(R.id.dividerBottom).setVisibility(View.GONE);
        }
    }

    @Override
    protected void setThemeValues(View view) {
        view.setBackgroundResource(ThemeUtils.getScreenBackgroundColor());
    }
}
