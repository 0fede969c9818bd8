/*
 * Offers to merge duplicate contacts before the app continues to its main screen. All clicks go
 * through one `onClick` that dispatches on view id. Duplicate state is read from the shared
 * `MergeLogic` singleton. If the duplicate search is still running, a progress dialog is shown.
 * Otherwise `MergeActivity` is started for a result when duplicates exist, or a toast is shown
 * when none do. Any result coming back under `REQUEST_CODE` leads, after 100 ms, to the main
 * activity through `WelcomeActivity`.
 */
package com.milavio.ui.fragments.welcome;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.milavio.R;
import com.milavio.logic.MergeLogic;
import com.milavio.logic.SettingsLogic;
import com.milavio.ui.activities.MergeActivity;
import com.milavio.ui.activities.WelcomeActivity;
import com.milavio.ui.fragments.BaseFragment;

public class WelcomeMergeFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Identifies the `MergeActivity` launch in `onActivityResult`; results with any other request
     * code are ignored.
     */
    private final static int REQUEST_CODE = 102;

    // logic
    private MergeLogic mergeLogic;

    // UI
    private TextView skipTextView;
    private TextView subtitleTextView;
    private ProgressBar progressBar;
    private LinearLayout counterLayout;
    private ImageView imageButton;
    private TextView counterTextView;
    private Button button;

    // flags
    private boolean progressDialogShown;

    @Override
    protected void setThemeValues(View view) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The duplicate count and the finding state are read from this instance on every click.
        mergeLogic = MergeLogic.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_welcome_merge, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        // Reset for each new view, since `checkDuplicatesAndMerge` sets it while the search is
        // still running.
        progressDialogShown = false;
    }

    private void initViews(View view) {
        skipTextView = (TextView) view.findViewById(R.id.skip_textView);
        subtitleTextView = (TextView) view.findViewById(R.id.subtitle_textView);
        button = (Button) view.findViewById(R.id.button);
        imageButton = (ImageView) view.findViewById(R.id.imageButton);
        counterTextView = (TextView) view.findViewById(R.id.counter_text_view);
        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        counterLayout = (LinearLayout) view.findViewById(R.id.counter_layout);

        // The four views share this fragment as their listener, and `onClick` routes by view id.
        imageButton.setOnClickListener(this);
        counterLayout.setOnClickListener(this);
        skipTextView.setOnClickListener(this);
        button.setOnClickListener(this);
        int primaryColor = SettingsLogic.getPrimaryColor();

        // SRC_IN keeps the spinner's shape and replaces its color with the primary color.
        progressBar.getIndeterminateDrawable().setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * A count of zero goes straight to the main screen, even if the search is still running. For
     * example, a count of 3 with the search finished leads to `MergeActivity`.
     */
    private void proceedAfterDuplicateCheck() {
        if (mergeLogic.getTotalDuplicatesCount() == 0) {
            openMainActivity2();
        } else {
            checkDuplicatesAndMerge();
        }
    }

    /**
     * If the fragment is detached, `getActivity()` returns null, so the instanceof test is false
     * and nothing happens; the same holds for a host that is not a `WelcomeActivity`.
     */
    private void openMainActivity2() {
        FragmentActivity activity = getActivity();
        if (activity instanceof WelcomeActivity) {
            ((WelcomeActivity) activity).openMainActivity();
        }
    }

    private void startMergeActivity() {
        // The count is checked again here because the image and counter clicks reach this path
        // without passing `proceedAfterDuplicateCheck`.
        if (mergeLogic.getTotalDuplicatesCount() > 0) {
            Intent mergeIntent = new Intent(getActivity(), MergeActivity.class);
            mergeIntent.putExtra("merge_activity_called_from", "Welcome merge fragment");
            // Started through the fragment so the result is delivered to this fragment's
            // `onActivityResult`.
            startActivityForResult(mergeIntent, REQUEST_CODE);
            // Must follow the start call. The new screen slides up and the current one stays
            // still.
            getActivity().overridePendingTransition(R.anim.activity_slide_up, R.anim.no_animation);
        } else {
            Toast.makeText(getActivity(), R.string.Woohoo_you_have_no_duplicate_contacts, Toast.LENGTH_LONG).show();
        }
    }

    private void checkDuplicatesAndMerge() {
        if (mergeLogic.isFindingDuplicates()) {
            showProgressDialog();
            progressDialogShown = true;
        } else {
            // Clears any dialog left from an earlier click made while the search was running.
            dismissProgressDialog();
            startMergeActivity();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code and data are ignored, so any return from `MergeActivity` continues to
        // the main screen.
        switch (requestCode) {
            case REQUEST_CODE:

                // The no-argument `Handler` posts to the current thread's looper, and the main
                // activity opens 100 ms later.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        continueToMain(WelcomeMergeFragment.this);
                    }
                }, 100);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imageButton:
            case R.id.counter_layout:
            case R.id.counter_text_view:
                checkDuplicatesAndMerge();
                break;
            case R.id.skip_textView:
                openMainActivity2();
                break;
            case R.id.button:
                proceedAfterDuplicateCheck();
                break;
        }
    }

    /**
     * A static helper called from the anonymous `Runnable`; it opens the main activity for the
     * given fragment.
     */
    static void continueToMain(WelcomeMergeFragment cls) {
        cls.openMainActivity2();
    }
}
