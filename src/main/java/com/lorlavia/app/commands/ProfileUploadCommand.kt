/*
 * Sends a ProfileUpdateRequest built from a new Profile() instance, authorized by the inherited
 * token; no profile is passed in.
 */
package com.lorlavia.app.commands

import com.lorlavia.app.data.profile.Profile
import com.lorlavia.app.request.api.ProfileUpdateRequest
import com.lorlavia.app.utils.ExceptionWithErrorCode

class ProfileUploadCommand : AuthenticatedCommand<Void>() {
    @Throws(ExceptionWithErrorCode::class)
    override fun call(): Void? {
        return ProfileUpdateRequest(token, Profile()).call()
    }
}
