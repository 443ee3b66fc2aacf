package com.google.android.gms.plus.model.people;

/**
 * Stand-in for com.google.android.gms.plus.model.people.Person (play-services-plus, not served by
 * any registry reachable here): only the members the project reads from a signed-in person.
 */
public interface Person {

    String getId();

    String getDisplayName();

    /**
     * Null when the person has no name parts.
     */
    Name getName();

    /**
     * Null when the person has no profile picture.
     */
    Image getImage();

    interface Name {
        String getGivenName();

        String getFamilyName();
    }

    interface Image {
        boolean hasUrl();

        String getUrl();
    }
}
