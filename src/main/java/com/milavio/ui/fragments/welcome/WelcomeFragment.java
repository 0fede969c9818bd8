/*
 * Shows the first welcome screen. It inflates the layout, tints the single button with the primary
 * color from settings and fills the app-name label with the name from `PackageLogic`, drawn in a
 * font loaded from assets. Clicking the button asks the hosting `WelcomeActivity` to open the main
 * activity.
 */
package com.milavio.ui.fragments.welcome;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.milavio.R;
import com.milavio.logic.PackageLogic;
import com.milavio.logic.SettingsLogic;
import com.milavio.ui.activities.WelcomeActivity;
import com.milavio.ui.fragments.BaseFragment;
import com.milavio.utils.UiUtils;

public class WelcomeFragment extends BaseFragment {

    @Override
    protected void setThemeValues(View view) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_welcome, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Button button = (Button) view.findViewById(R.id.button);
        UiUtils.styleEnabledButton(button, SettingsLogic.getPrimaryColor());

        // The cast assumes the host is a `WelcomeActivity`; any other host throws
        // `ClassCastException` on click.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((WelcomeActivity) getActivity()).openMainActivity();
            }
        });

        TextView appNameTextView = (TextView) view.findViewById(R.id.appname_textView);
        appNameTextView.setText(PackageLogic.getInstance().getAppName(getActivity()));

        // The typeface is created from the asset file each time the view is created.
        Typeface nameTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Cocon-Regular.ttf");
        appNameTextView.setTypeface(nameTypeface);
    }
}
