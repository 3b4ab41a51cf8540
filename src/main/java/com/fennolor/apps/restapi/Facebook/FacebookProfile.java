package com.fennolor.apps.restapi.Facebook;

/**
 * The Facebook user as FacebookManager keeps it: what the SDK profile and the Graph /me request
 * give, and the access token of the login.
 */
public class FacebookProfile {
    public String id;
    public String name;
    public String firstName;
    public String middleName;
    public String lastName;
    public String email;
    public String birthday;
    public String gender;
    public String pictureUrl;
    public String linkUrl;
    public String token;

    public FacebookProfile() {
    }

    /** Returns the Facebook user id, or null before a profile was received. */
    public String getId() {
        return id;
    }
}
