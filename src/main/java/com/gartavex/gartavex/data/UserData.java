/*
 * Base for user types that supply an id, a first name and a last name, and derives display forms
 * from the two names.
 */
package com.gartavex.gartavex.data;

public abstract class UserData {

    public abstract String getId();

    public abstract String getFirstName();

    public abstract String getLastName();

    public String getName() {
        String firstName = getFirstName();
        String lastName = getLastName();
        if (firstName == null || firstName.length() == 0)
            return lastName;
        else if (lastName == null || lastName.length() == 0)
            return firstName;

        return firstName + " " + lastName;
    }

    /**
     * Works like getName but keeps only the first letter of the last name, so "Ab" and "Cd" give
     * "Ab C". If either name is empty or null, the other is returned whole.
     */
    public String getAbbreviatedName() {
        String firstName = getFirstName();
        String lastName = getLastName();
        if (firstName == null || firstName.length() == 0)
            return lastName;
        else if (lastName == null || lastName.length() == 0)
            return firstName;

        return firstName + " " + lastName.substring(0, 1);
    }

    public String getAbbreviation() {
        StringBuilder stringBuilder = new StringBuilder();

        String firstName = getFirstName();
        if (firstName != null && firstName.length() >= 1)
            stringBuilder.append(firstName.charAt(0));

        String lastName = getLastName();
        if (lastName != null && lastName.length() >= 1)
            stringBuilder.append(lastName.charAt(0));

        // Returns null rather than an empty string when neither name has a first letter; "Ab" and
        // "Cd" give "AC".
        if (stringBuilder.length() == 0)
            return null;

        return stringBuilder.toString();
    }

}
