package com.milavio.interfaces;

import com.milavio.model.data.FtsContact;

public interface OnQuickDialButtonClickListener {
    void onQuickDialButtonClick(FtsContact contact);
}
