/*
 * Shows a settings screen built on the same list layout as the advanced settings, with this
 * fragment attached as the list's click listener. In onCreate it creates its own UiHandler and
 * registers it with the shared SettingsLogic. In onDestroy it unregisters that handler, so
 * registration spans the fragment's whole lifetime rather than the view's. Its data callbacks and
 * click handlers do nothing.
 */
package com.milavio.ui.fragments.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.milavio.data.UiHandler;
import com.milavio.interfaces.IHandlerCallback;
import com.milavio.logic.LogicManager;
import com.milavio.logic.SettingsLogic;
import com.milavio.merge.R;
import com.milavio.ui.adapters.AdvancedSettingsAdapter.OnCheckBoxClickListener;
import com.milavio.ui.fragments.BaseFragment;
import com.milavio.utils.ThemeUtils;

public class DisplaySettingsFragment extends BaseFragment implements AdapterView.OnItemClickListener, OnCheckBoxClickListener, IHandlerCallback {

    private SettingsLogic settingsLogic;
    private ListView listView;

    /**
     * A public no-argument constructor lets the framework recreate the fragment and lets
     * Class.newInstance build it.
     */
    public DisplaySettingsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The handler is assigned before registerToLogic, which passes getHandler() to
        // SettingsLogic.
        _handler = new UiHandler(this, getSimplerName());
        registerToLogic();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate so SettingsLogic stops holding this fragment's
        // handler.
        unRegisterFromLogic();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_settings_simpler, container, false);
        listView = (ListView) rootView.findViewById(R.id.list_view);
        listView.setOnItemClickListener(this);


        return rootView;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {

    }

    @Override
    protected void setThemeValues(View view) {
        view.setBackgroundResource(ThemeUtils.getScreenBackgroundColor());
    }

    protected void registerToLogic() {
        settingsLogic = LogicManager.getInstance().getSettingsLogic();
        settingsLogic.registerUiHandler(getHandler());
    }

    protected void unRegisterFromLogic() {
        settingsLogic.unRegisterUiHandler(getHandler());
    }

    @Override
    public void onGetDataDone(Object data, int id) {

    }

    @Override
    public void onGetDataError(String error, int id) {

    }

    @Override
    public void onCheckBoxClick(SettingsOption settingsOption) {

    }
}
