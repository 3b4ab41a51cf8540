/*
 * Holds one shared Google login listener, writable only within GoogleManager, that receives
 * sign-out notifications.
 */
package com.fennolor.apps.restapi.Google

class GoogleManager {
    companion object {
        private const val logTag = "CtRESTAPI.GoogleManager"
        var loginListener: GoogleLoginListener? = null
            private set
    }

    interface GoogleLoginListener {
        fun onSignedOut()
    }
}
