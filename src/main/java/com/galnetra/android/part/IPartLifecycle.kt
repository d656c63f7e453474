package com.galnetra.android.part

import android.content.Intent
import android.os.Bundle

/** The host's lifecycle as each part of a page hears it. */
interface IPartLifecycle {
    fun onPartCreate(savedInstanceState: Bundle?)
    fun onPartResume()
    fun onPartPause()
    fun onPartDestroy()
    fun onBackPress()
    fun onNewIntent(intent: Intent?)
}
