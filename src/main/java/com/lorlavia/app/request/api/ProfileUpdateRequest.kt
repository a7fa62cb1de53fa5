/*
 * Writes the whole profile to the same "profile" path that ProfileRequest reads, using method code
 * 1. The reply is parsed as a ServerResponse with no payload.
 */
package com.lorlavia.app.request.api

import com.lorlavia.app.data.ServerResponse
import com.lorlavia.app.data.profile.Profile
import com.lorlavia.app.request.ApiRequest
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.InputStreamReader

class ProfileUpdateRequest(token: String?, profile: Profile) :
    BaseRequest<Void>("profile", token) {

    class ProfileUpdateResponseType : TypeToken<ServerResponse<Void>>()

    init {
        setMethod(1)
        /**
         * The profile is serialized once here, so changes made to it after construction are not
         * sent.
         */
        setBody(gson().toJson(profile))
    }

    override fun parseServerResponse(reader: InputStreamReader): ServerResponse<Void> {
        return gson().fromJson(reader, ProfileUpdateResponseType().type)
    }

    companion object {
        fun gson(): Gson {
            return ApiRequest.gson
        }
    }
}
