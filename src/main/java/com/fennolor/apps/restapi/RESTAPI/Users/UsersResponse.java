package com.fennolor.apps.restapi.RESTAPI.Users;

/**
 * The signed-in user as the account server returns it for GET /users (operation 1 of
 * UsersManager).
 */
public class UsersResponse {
    public int uId;
    public String firstName;
    public String lastName;
    public String email;
    public String country;
    public String dateOfBirth;
    public boolean wantsEmail;
    /** True for an account made without a password of its own. */
    public boolean isGuest;

    public UsersResponse() {
    }
}
