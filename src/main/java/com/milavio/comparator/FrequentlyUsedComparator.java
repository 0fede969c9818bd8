/*
 * Orders contacts by a count looked up by contact id in a map the caller supplies, highest count
 * first.
 */
package com.milavio.comparator;

import com.milavio.data.contact.Contact;

import java.util.Comparator;
import java.util.HashMap;

public class FrequentlyUsedComparator implements Comparator<Contact> {

    private HashMap contactIdToNumOfContacts;

    public FrequentlyUsedComparator(HashMap<Long, Integer> contactIdToNumOfContacts){
        this.contactIdToNumOfContacts = contactIdToNumOfContacts;
    }

    @Override
    public int compare(Contact c1, Contact c2) {

        Integer num2 = (Integer) contactIdToNumOfContacts.get(c2.getId());
        Integer num1 = (Integer) contactIdToNumOfContacts.get(c1.getId());

        // Comparing num2 to num1 reverses natural order, so a contact counted 7 sorts ahead of one
        // counted 2.
        return num2.compareTo(num1);
    }
}
