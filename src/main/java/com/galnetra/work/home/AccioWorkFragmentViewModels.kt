package com.galnetra.work.home

import androidx.lifecycle.ViewModelProvider

/**
 * The home view model of a work fragment, scoped to that fragment (one instance per fragment,
 * kept across configuration changes).
 */
internal fun viewModelFor(fragment: AccioWorkFragment): AccioWorkFragmentViewModel =
    ViewModelProvider(fragment)[AccioWorkFragmentViewModel::class.java]

/** The exhibition coordinator of a work fragment, driving the fragment through its exhibition host. */
internal fun exhibitionCoordinatorFor(fragment: AccioWorkFragment): AccioWorkExhibitionCoordinator =
    AccioWorkExhibitionCoordinator(fragment.ExhibitionHost())

/** The attribution decision store, on the application context (its state is process-wide). */
internal fun attributionDecisionStoreFor(fragment: AccioWorkFragment): WorkAttributionStore =
    WorkAttributionStore(fragment.requireContext())
