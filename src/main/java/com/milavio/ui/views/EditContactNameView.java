package com.milavio.ui.views;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.milavio.utils.ThemeUtils;

import java.util.ArrayList;

/**
 * Body of the merged contact's name dialog: a name field, starting with the first suggestion, and
 * the suggested names below it, each of which fills the field when tapped. The dialog's button is
 * enabled only while the name is not blank.
 */
public class EditContactNameView extends LinearLayout {

    public interface IEnableDialogButtonListener {
        void setButtonEnabled(boolean enabled);
    }

    private final EditText editText;
    private IEnableDialogButtonListener listener;

    public EditContactNameView(Context context, ArrayList<String> suggestions) {
        super(context);
        setOrientation(VERTICAL);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding / 2, padding, 0);

        editText = new EditText(context);
        editText.setSingleLine(true);
        addView(editText);
        if (!suggestions.isEmpty()) {
            setName(suggestions.get(0));
        }

        int textColor = getResources().getColor(ThemeUtils.getTitleColor());
        for (final String name : suggestions) {
            TextView suggestionView = new TextView(context);
            suggestionView.setText(name);
            suggestionView.setTextColor(textColor);
            suggestionView.setTextSize(16);
            suggestionView.setPadding(0, padding / 2, 0, padding / 2);
            suggestionView.setOnClickListener(v -> setName(name));
            addView(suggestionView);
        }

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (listener != null) {
                    listener.setButtonEnabled(s.toString().trim().length() > 0);
                }
            }
        });
    }

    private void setName(String name) {
        editText.setText(name);
        editText.setSelection(editText.length());
    }

    public String getUserInput() {
        return editText.getText().toString().trim();
    }

    public void setListener(IEnableDialogButtonListener listener) {
        this.listener = listener;
    }
}
