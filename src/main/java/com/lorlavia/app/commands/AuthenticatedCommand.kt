/*
 * Supplies subclasses a Firebase ID token, reusing the one cached in GeneralPreferences until its
 * expiration, in seconds, passes. Otherwise it asks the current user for a forced refresh. It then
 * blocks the calling thread on lock until the completion listener stores the new token or three
 * seconds pass.
 */
package com.lorlavia.app.commands

import android.text.TextUtils
import com.lorlavia.app.storage.GeneralPreferences
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GetTokenResult

abstract class AuthenticatedCommand<T> : Command<T>() {

    private val lock = Object()
    private var tokenResolved = false

    val token: String?
        get() {
            var token = GeneralPreferences.getFirebaseToken()
            val expiration = GeneralPreferences.getFirebaseTokenExpiration()
            if (TextUtils.isEmpty(token) || System.currentTimeMillis() / 1000 >= expiration) {
                try {
                    synchronized(lock) {
                        tokenResolved = false
                    }
                    val mAuth = FirebaseAuth.getInstance()
                    val fbUser = mAuth.currentUser
                    if (fbUser != null) {
                        fbUser.getIdToken(true)?.let {
                            it.addOnCompleteListener(object : OnCompleteListener<GetTokenResult> {
                                override fun onComplete(task: Task<GetTokenResult>) {
                                    if (task.isSuccessful && task.isComplete) {
                                        // Writes the getter's local token, so the returned value
                                        // is the refreshed one only if this runs before the wait
                                        // ends; a later run still updates the stored token.
                                        token = task.result!!.token
                                        val expiration = task.result!!.expirationTimestamp
                                        GeneralPreferences.setFirebaseToken(token)
                                        GeneralPreferences.setFirebaseTokenExpiration(expiration)
                                    }
                                    synchronized(lock) {
                                        tokenResolved = true
                                        lock.notify()
                                    }
                                }
                            })
                        }
                    }
                    // Wait for the refreshed token, at most 3 seconds
                    synchronized(lock) {
                        // The flag was cleared before the request and is checked under the lock,
                        // so a completion that already notified is not waited for again. With no
                        // signed-in user nothing notifies, and the full three seconds pass.
                        if (!tokenResolved) {
                            lock.wait(3000)
                        }
                    }
                } catch (e: Exception) {

                }
            }
            return token
        }
}
