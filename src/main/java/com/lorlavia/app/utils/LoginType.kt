/*
 * Login methods whose strings are sent as item_name in the login event.
 */
package com.lorlavia.app.utils

enum class LoginType(val type: String) {
    EMAIL("email"),
    GOOGLE("google"),
    FACEBOOK("facebook"),
    ANONYMOUS("anonymous")
}
