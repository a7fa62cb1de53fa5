/*
 * Reads the profile from the "profile" path with method code 0 and no body. The reply is parsed
 * into a ServerResponse wrapping Profile through the shared Gson.
 */
package com.lorlavia.app.request.api

import com.lorlavia.app.data.ServerResponse
import com.lorlavia.app.data.profile.Profile
import com.lorlavia.app.request.ApiRequest
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.InputStreamReader

class ProfileRequest(token: String?) :
    BaseRequest<Profile>("profile", token) {

    /**
     * The TypeToken subclass keeps the generic type ServerResponse<Profile> available to Gson at
     * runtime.
     */
    class ProfileResponseType : TypeToken<ServerResponse<Profile>>()

    init {
        setMethod(0)
    }

    override fun parseServerResponse(reader: InputStreamReader): ServerResponse<Profile> {
        return gson().fromJson(reader, ProfileResponseType().type)
    }

    companion object {
        fun gson(): Gson {
            return ApiRequest.gson
        }
    }
}
