package com.milavio.ui.fragments.home;

import android.view.View;

import com.milavio.logic.LogicManager;

/**
 * The star adds the contact to the favourites or removes it, in the contacts database too.
 */
class FavoriteClickListener implements View.OnClickListener {
    private final ContactDetailsFragment fragment;

    FavoriteClickListener(ContactDetailsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        boolean favorite = !fragment.contact.isFavorite();
        fragment.contact.setFavorite(favorite);
        LogicManager.getInstance().getContactsLogic().startUpdateContactFavoriteRunnable(view.getContext(), fragment.contact.getId(), favorite);
        fragment.updateFavoriteIcon();
    }
}
