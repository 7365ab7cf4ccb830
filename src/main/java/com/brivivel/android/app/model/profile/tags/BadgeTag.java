/*
 * A tag on a badge whose equality and hash depend only on id, so copies with different names or
 * dates are equal, and so are two tags with null ids.
 */
package com.brivivel.android.app.model.profile.tags;

import java.util.Date;
import java.util.Objects;

public class BadgeTag {
    public String id;
    public String name;
    public Date createdAt;
    /** when the user picked the tag */
    public Date addedAt;
    public Hidden hidden;

    public static class Hidden {
        public boolean status;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BadgeTag && Objects.equals(id, ((BadgeTag) o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}
