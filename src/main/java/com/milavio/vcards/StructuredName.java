/*
 * Holds the parts of a person's name, including phonetic family and given names, and picks one
 * string to show for it.
 */
package com.milavio.vcards;

public class StructuredName
{
    public String displayName;
    public String family;
    public String given;
    public String middle;
    public String prefix;
    public String suffix;
    public String phoneticFamily;
    public String phoneticGiven;

    /**
     * Returns the first of displayName, given and family that is neither null nor empty, else "".
     * For example, displayName "" with given "Ann" gives "Ann". Middle, prefix and suffix never
     * take part.
     */
    public String getDisplayName()
    {
        if (displayName != null && !displayName.isEmpty())
        {
            return displayName;
        } else if (given != null && !given.isEmpty())
        {
            return given;
        } else if (family != null && !family.isEmpty())
        {
            return family;
        } else
        {
            return "";
        }
    }
}
