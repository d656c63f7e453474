package com.galnetra.work.home

import androidx.lifecycle.ViewModelProvider

/**
 * The home view model of a work fragment, scoped to that fragment (one instance per fragment,
 * kept across configuration changes).
 */
internal fun viewModelFor(fragment: AccioWorkFragment): AccioWorkFragmentViewModel =
    ViewModelProvider(fragment)[AccioWorkFragmentViewModel::class.java]
