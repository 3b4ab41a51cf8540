package com.fennolor.apps.restapi;

public class  CreativeRestAPIConstant {
    public static String productionUrl ="https://api.restservice.example/v1";
    public static String stagingUrl ="https://api.stage.restservice.example/v1";
    /**
     * Requests go to the staging host unless apiUrl is reassigned at runtime.
     */
    public static String apiUrl = stagingUrl;
    public static int maxRetries=8;
    /** The fewest characters a password of an account may have. */
    public static int minPasswordLength = 8;
}
