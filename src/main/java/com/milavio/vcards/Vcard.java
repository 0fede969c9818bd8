/*
 * Collects one contact's data: a name, lists of phones, emails, addresses, messaging entries,
 * urls, events and relations, and single-valued fields such as organization, note and photo. Each
 * list stays null until its add method first runs, so any reader must check for null before
 * iterating, as toString does. toString flattens the contents into newline-separated text.
 */
package com.milavio.vcards;

import java.util.ArrayList;

public class Vcard
{
    public StructuredName name;
    public ArrayList<Phone> phones;
    public ArrayList<Email> emails;
    public ArrayList<Address> addresses;
    public ArrayList<Im> ims;
    public ArrayList<String> urls;
    public Organization organization;
    public ArrayList<Event> events;
    /**
     * Kept apart from the events list; toString reports only whether it is set, never its date.
     */
    public Event birthday;
    public ArrayList<Relation> relations;
    public String note;
    public String photo;

    public String nickName;

    public long id;

    /**
     * Creates the list on first use; every add method below follows this pattern, and none rejects
     * nulls or duplicates, so the same phone can appear twice.
     */
    public void addPhone(Phone phone)
    {
        if (this.phones == null)
        {
            phones = new ArrayList<>();
        }
        phones.add(phone);
    }

    public void addEmail(Email email)
    {
        if (this.emails == null)
        {
            emails = new ArrayList<>();
        }
        emails.add(email);
    }

    public void addAddress(Address address)
    {
        if (this.addresses == null)
        {
            addresses = new ArrayList<>();
        }
        addresses.add(address);
    }

    public void addIm(Im im)
    {
        if (this.ims == null)
        {
            ims = new ArrayList<>();
        }
        ims.add(im);
    }

    public void addEvent(Event event)
    {
        if (this.events == null)
        {
            events = new ArrayList<>();
        }
        events.add(event);
    }

    public void addUrl(String url)
    {
        if (this.urls == null)
        {
            urls = new ArrayList<>();
        }
        urls.add(url);
    }

    public void addRelation(Relation relation)
    {
        if (this.relations == null)
        {
            relations = new ArrayList<>();
        }
        relations.add(relation);
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();

        // Uses the displayName field itself, not getDisplayName's fallback to given or family
        // name.
        if (name != null) sb.append(name.displayName);
        if (phones != null)
        {
            for (Phone phone : phones)
            {
                sb.append("\n").append(phone.number);
            }
        }
        if (emails != null)
        {
            for (Email email : emails)
            {
                sb.append("\n").append(email.address);
            }
        }
        // Each address takes five lines, from country down to postCode, the reverse of the field
        // declaration order.
        if (addresses != null)
        {
            for (Address address : addresses)
            {
                sb.append("\n").append(address.country);
                sb.append("\n").append(address.region);
                sb.append("\n").append(address.city);
                sb.append("\n").append(address.street);
                sb.append("\n").append(address.postCode);
            }
        }
        // For urls, ims, relations and events, exactly one value per entry is printed: the url,
        // protocol, name or date, and the type labels are left out.
        if (urls != null)
        {
            for (String url : urls)
            {
                sb.append("\n").append(url);
            }
        }
        if (ims != null)
        {
            for (Im im : ims)
            {
                sb.append("\n").append(im.protocol);
            }
        }
        if (relations != null)
        {
            for (Relation relation : relations)
            {
                sb.append("\n").append(relation.name);
            }
        }
        if (events != null)
        {
            for (Event event : events)
            {
                sb.append("\n").append(event.date);
            }
        }
        // Organization is printed as company, department, title, one per line.
        if (organization != null)
        {
            sb.append("\n").append(organization.company);
            sb.append("\n").append(organization.department);
            sb.append("\n").append(organization.title);
        }

        if (note != null)
        {
            sb.append("\n").append(note);
        }
        if (nickName != null)
        {
            sb.append("\n").append(nickName);
        }
        // Photo content is never printed, only a marker line showing it is set.
        if (photo != null)
        {
            sb.append("\n").append("has photo");
        }

        if (birthday != null)
        {
            sb.append("\n").append("has birthday");
        }

        return sb.toString();
    }
}
