package com.milavio.interfaces;

import com.milavio.data.contact.Contact;

/**
 * Receives taps on favorite contacts shown in a grid.
 */
public interface IFavoriteGridViewListener {

    /**
     * A callback for favorite contact on tap.
     *
     * @param contact favorite contact.
     */
    void onFavoriteClick(Contact contact);

    /**
     * A callback for favorite contact on long tap.
     *
     * @param contact favorite contact.
     */
    void onFavoriteLongClick(Contact contact);

}
