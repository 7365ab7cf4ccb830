/*
 * Badge details with value equality over every field except name, which the full constructor
 * derives from the first and last names.
 */
package com.brivivel.android.app.model.profile;

import com.brivivel.android.app.model.profile.tags.BadgeTag;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class BadgeAttributes {
    public String name;
    public String firstName;
    public String lastName;
    public String icon;
    public String company;
    public String position;
    public String phone;
    public String email;
    public String website;
    public String address;
    public String bio;
    public List<BadgeTag> tags;

    public BadgeAttributes() {
    }

    public BadgeAttributes(String firstName, String lastName, String icon, String company, String position,
                           String phone, String email, String website, String address, String bio,
                           List<BadgeTag> tags) {
        // A null half becomes the text null: firstName "Ann" with lastName null gives "Ann null",
        // while lastName "" gives "Ann" after trim.
        this.name = (firstName + " " + lastName).trim();
        this.firstName = firstName;
        this.lastName = lastName;
        this.icon = icon;
        this.company = company;
        this.position = position;
        this.phone = phone;
        this.email = email;
        this.website = website;
        this.address = address;
        this.bio = bio;
        this.tags = tags;
    }

    private List<Object> fields() {
        // name is left out, so two badges that differ only in name are equal; tags are compared
        // element by element in order, using BadgeTag.equals on ids.
        return Arrays.asList(firstName, lastName, icon, company, position, phone, email, website, address, bio, tags);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BadgeAttributes && fields().equals(((BadgeAttributes) o).fields());
    }

    @Override
    public int hashCode() {
        return Objects.hash(fields().toArray());
    }
}
