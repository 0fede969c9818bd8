/*
 * Holds one follower's name, email, image string and admin flag as plain mutable fields with a
 * getter and setter for each; nothing is validated, and the fields start as null or false.
 */
package com.milavio.data.groups;

public class FollowerMetaData
{
    private String name;
    private String email;
    private String image;
    private boolean admin;

    public String getEmail()
    {
        return email;
    }
    public String getImage()
    {
        return image;
    }
    public String getName()
    {
        return name;
    }
    public boolean isAdmin()
    {
        return admin;
    }

    public void setEmail(String email)
    {
        this.email = email;
    }
    public void setImage(String image)
    {
        this.image = image;
    }
    public void setIsAdmin(boolean admin)
    {
        this.admin = admin;
    }
    public void setName(String name)
    {
        this.name = name;
    }
}
