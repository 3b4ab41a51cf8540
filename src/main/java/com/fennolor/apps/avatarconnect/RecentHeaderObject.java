/*
 * Declares an empty public class with no fields or methods.
 */
package com.fennolor.apps.avatarconnect;

public class RecentHeaderObject {
}
