/*
 * Gives fragments a shared blocking progress dialog and a handler field. onCreate builds the
 * dialog for the host activity, makes it impossible to cancel with back or an outside touch, and
 * tints its spinner with the primary color whenever it shows. The show and dismiss methods check
 * isShowing, so repeated calls do nothing, and onDestroy dismisses the dialog. Subclasses must
 * implement setThemeValues.
 */
package com.milavio.ui.fragments;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.milavio.R;
import com.milavio.data.UiHandler;
import com.milavio.logic.SettingsLogic;

public abstract class BaseFragment extends Fragment {
    protected UiHandler _handler;
    protected ProgressDialog _progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _progressDialog = new ProgressDialog(getActivity());
        _progressDialog.setCancelable(false);
        _progressDialog.setCanceledOnTouchOutside(false);
        // The progress bar is looked up on show, after the dialog has built its content view.
        _progressDialog.setOnShowListener(dialog -> tintProgressIndicator(dialog));
    }
    private void tintProgressIndicator(DialogInterface dialog)
    {
        ProgressBar progressView = _progressDialog.findViewById(android.R.id.progress);
        progressView.getIndeterminateDrawable().setColorFilter(SettingsLogic.getPrimaryColor(), PorterDuff.Mode.SRC_IN);
    }

    protected void showProgressDialog() {
        showProgressDialog(getString(R.string.Please_wait));
    }

    /**
     * If the dialog is already showing, the call returns without replacing the message.
     */
    protected void showProgressDialog(String message) {
        if (!_progressDialog.isShowing()) {
            _progressDialog.setMessage(message);
            _progressDialog.show();
        }
    }
    protected void dismissProgressDialog() {
        if (_progressDialog.isShowing()) {
            _progressDialog.dismiss();
        }
    }

    protected UiHandler getHandler() {
        return _handler;
    }
    protected String getSimplerName() {
        return this.getClass().getSimpleName();
    }

    @Override
    public void onDestroy() {
        // Dismissing before super.onDestroy keeps the dialog from outliving the fragment.
        dismissProgressDialog();
        super.onDestroy();
    }

    protected abstract void setThemeValues(View view);
}
