/*
 * Declares an empty final class Shared with no members.
 */
package com.fennolor.apps.avatarconnect;

public final class Shared {}
