/*
 * Base for authenticated API requests. It adds an Authorization header built from the token and
 * points every subclass at one base URL.
 */
package com.lorlavia.app.request.api

import com.lorlavia.app.request.ApiRequest
import java.util.HashMap

abstract class BaseRequest<T>(
    path: String?,
    token: String?
) : ApiRequest<T>(path) {

    init {
        val headers = HashMap<String, String>()
        // A null token is interpolated as the literal text null.
        headers["Authorization"] = "Bearer: $token"
        addHeaders(headers)
    }

    override fun getBaseUrl(): String {
        return "https://backend.example/api/v2/"
    }
}
