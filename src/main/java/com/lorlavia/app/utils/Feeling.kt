/*
 * Feeling options whose strings are sent as item_name in the feel event.
 */
package com.lorlavia.app.utils

enum class Feeling(val type: String) {
    BAD("bad"),
    OK("ok"),
    GOOD("good"),
    GREAT("great")
}
