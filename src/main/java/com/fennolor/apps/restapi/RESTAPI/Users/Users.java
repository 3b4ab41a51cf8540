package com.fennolor.apps.restapi.RESTAPI.Users;

/**
 * A user account as the app keeps it: what the account server returns for the signed-in user and
 * what the sign-up and profile forms send to it.
 */
public class Users {
    public int uId;
    public String firstName;
    public String lastName;
    public String email;
    public String password;
    /** The date of birth as the forms and the account server write it. */
    public String dateOfBirth;
    public String country;
    /** True when the user asked for news by email. */
    public boolean wantsEmail;
    /** Where the account was made, as the account server names it. */
    public String regSource;
    public String facebookId;
    /** True when the user agreed to the privacy policy on the sign-up form. */
    public boolean isPolicyChecked;

    public Users() {
    }
}
