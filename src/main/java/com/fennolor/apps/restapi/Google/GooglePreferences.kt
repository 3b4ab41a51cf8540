package com.fennolor.apps.restapi.Google

/**
 * Shared preference names and keys for the Google login token and email.
 */
object GooglePreferences
{
    private const val logTag = "CtRESTAPI.GooglePreferences"
    private const val enabled = true

    // Renaming a preference file or key leaves values already saved under the old name
    // unreachable.
    private const val PREFERENCES_NAME = "Google_share_preferences"
    private const val PREFERENCES_SYNC_NAME = "Google_share_preferences_SYNC"
    private const val maxAttempts = 100
    private const val EMAIL_KEY = "Google_email"
    private const val TOKEN_KEY = "Google_token"
    private const val EMPTY_VALUE = ""
}
