package com.fennolor.apps.restapi.Google

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

/**
 * Notifies the login listener that the Google sign-out is complete.
 */
internal class GoogleManagerSignOutListener : OnCompleteListener<Void>
{
    /**
     * Runs whether sign-out succeeded or failed, because the task result is never checked.
     */
    override fun onComplete(task: Task<Void>) {
        GoogleManager.loginListener?.onSignedOut()
    }
    companion object
    {
        // Holds no state, so one shared instance can serve every sign-out call.
        val instance = GoogleManagerSignOutListener()
    }
}
