package ru.s8.price.push

import android.content.Context

/** A push SDK's bridge: fetches this device's push token and hands it on to the backend. */
interface PushBridge {
    fun fetchToken(context: Context)
}
