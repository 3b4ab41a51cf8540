package com.fennolor.lib.utility;

/**
 * Build switches of the shared utility library. This is the shipped build: production, release.
 */
public final class CtUtilityBuildConstants {

    public static final boolean PRODUCTION = true;

    public static final boolean RELEASE_BUILD = true;

    public static final boolean isReleaseBuild = RELEASE_BUILD;
}
