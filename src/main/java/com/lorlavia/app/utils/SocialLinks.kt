/*
 * Opens the brand's social pages from an Activity. Each function starts a first intent with
 * ContextCompat.startActivity. Only an ActivityNotFoundException leads to the web intent. Any
 * exception from that second start is swallowed, so a failure there is silent to the caller.
 */
@file:JvmName("SocialLinks")

package com.lorlavia.app.utils

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.core.content.ContextCompat

// Each opener tries the native app first and falls back to the web page
fun openFacebook(context: Activity) {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/1000000000000000"))
    // Limiting the intent to this package makes the start throw ActivityNotFoundException when
    // that app is missing, which triggers the web fallback.
    intent.setPackage("com.facebook.katana")
    val altIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://facebook.com/examplebrand"))

    try {
        ContextCompat.startActivity(context, intent, null)
    } catch (e: ActivityNotFoundException) {
        // The fallback catches every Exception, so nothing reaches the caller if no handler
        // exists.
        try {
            ContextCompat.startActivity(context, altIntent, null)
        } catch (e: Exception) {
            // ignore
        }
    }
}

fun openInstagram(context: Activity) {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://instagram.com/_u/examplebrand"))
    val altIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://instagram.com/examplebrand"))
    // Only the first intent is limited to the app package; altIntent can be handled by any app
    // that takes the link.
    intent.setPackage("com.instagram.android")

    try {
        ContextCompat.startActivity(context, intent, null)
    } catch (e: ActivityNotFoundException) {
        try {
            ContextCompat.startActivity(context, altIntent, null)
        } catch (e: Exception) {
            // ignore
        }
    }
}

fun openTwitter(context: Activity) {
    // No package is set here, so the custom scheme alone decides which app can open it.
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?screen_name=examplebrand"))
    val altIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/#!/examplebrand"))

    try {
        ContextCompat.startActivity(context, intent, null)
    } catch (e: ActivityNotFoundException) {
        try {
            ContextCompat.startActivity(context, altIntent, null)
        } catch (e: Exception) {
            // ignore
        }
    }
}

fun openYoutube(context: Activity) {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/channel/UCexampleChannelId000000"))
    intent.setPackage("com.google.android.youtube")
    // This is the same URL as the first intent but without a package, so a browser or other
    // handler can open it.
    val altIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/channel/UCexampleChannelId000000"))

    try {
        ContextCompat.startActivity(context, intent, null)
    } catch (e: ActivityNotFoundException) {
        try {
            ContextCompat.startActivity(context, altIntent, null)
        } catch (e: Exception) {
            // ignore
        }
    }
}
