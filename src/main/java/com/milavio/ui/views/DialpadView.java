package com.milavio.ui.views;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.milavio.R;
import com.milavio.utils.ThemeUtils;

/**
 * The dialpad: a digits field over twelve keys, and a row with a hide button beside the host's call
 * button. Digit changes, hide, add number and voicemail (long press on 1) go to the
 * OnDialpadListener. The state (0 dialpad, 1 search, 2 hidden) is only kept here for the host.
 */
public class DialpadView extends LinearLayout {

    private EditText digitsEditText;
    private OnDialpadListener listener;
    private int state = 2;

    public DialpadView(Context context) {
        super(context);
    }

    public DialpadView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DialpadView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void initView() {
        setOrientation(VERTICAL);
        setClickable(true);
        setBackgroundResource(ThemeUtils.getScreenBackgroundColor());
        inflate(getContext(), R.layout.dialpad_view_layout, this);

        digitsEditText = (EditText) findViewById(R.id.digits_edit_text);
        digitsEditText.setShowSoftInputOnFocus(false);
        digitsEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (listener != null) {
                    listener.onDialpadQueryTextChange(s.toString());
                }
            }
        });

        ViewGroup keys = (ViewGroup) findViewById(R.id.keys_layout);
        for (int i = 0; i < keys.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) keys.getChildAt(i);
            for (int j = 0; j < row.getChildCount(); j++) {
                final DialpadButton button = (DialpadButton) row.getChildAt(j);
                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        typeDigit(button.getDigit());
                    }
                });
            }
        }

        // long press: 0 types +, 1 calls voicemail
        findViewById(R.id.key_0).setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                typeDigit("+");
                return true;
            }
        });
        findViewById(R.id.key_1).setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (listener != null) {
                    listener.onVoiceMailClick();
                }
                return true;
            }
        });

        View deleteButton = findViewById(R.id.delete_button);
        deleteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Editable digits = digitsEditText.getText();
                int start = digitsEditText.getSelectionStart();
                int end = digitsEditText.getSelectionEnd();
                if (start < 0 || !digitsEditText.hasFocus()) {
                    start = end = digits.length();
                }
                if (start == end && start > 0) {
                    start--;
                }
                digits.delete(Math.min(start, end), Math.max(start, end));
            }
        });
        deleteButton.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                clearDigitsEditText();
                return true;
            }
        });

        findViewById(R.id.add_number_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAddPhoneNumberClick(getPhoneNumber());
                }
            }
        });

        findViewById(R.id.dismiss_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onDismissDialerClick();
                }
            }
        });
    }

    // Puts the digit at the cursor, or at the end when the field has no cursor yet.
    private void typeDigit(String digit) {
        Editable digits = digitsEditText.getText();
        int start = digitsEditText.getSelectionStart();
        int end = digitsEditText.getSelectionEnd();
        if (start < 0 || !digitsEditText.hasFocus()) {
            start = end = digits.length();
        }
        digits.replace(Math.min(start, end), Math.max(start, end), digit);
    }

    public void setOnDialpadListener(OnDialpadListener listener) {
        this.listener = listener;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getPhoneNumber() {
        return digitsEditText.getText().toString();
    }

    public void setPhoneNumber(String phoneNumber) {
        digitsEditText.setText(phoneNumber);
        digitsEditText.setSelection(digitsEditText.getText().length());
    }

    public boolean isDigitsEmpty() {
        return digitsEditText.getText().length() == 0;
    }

    public void clearDigitsEditText() {
        digitsEditText.getText().clear();
    }

    // Height of the bottom row that holds the hide button next to the call button.
    public void setButtonLayoutHeight(int height) {
        View buttonLayout = findViewById(R.id.button_layout);
        ViewGroup.LayoutParams params = buttonLayout.getLayoutParams();
        params.height = height;
        buttonLayout.setLayoutParams(params);
    }

    public interface OnDialpadListener {
        void onDialpadQueryTextChange(String query);

        void onDismissDialerClick();

        void onAddPhoneNumberClick(String phoneNumber);

        void onVoiceMailClick();
    }
}
