package com.galnetra.work.aichat.components.artifacts

import kotlin.contracts.ExperimentalContracts
import kotlin.contracts.contract

/**
 * True for no bytes at all or an empty download; false means the bytes are there to be saved,
 * and callers may use them as non-null from then on.
 */
@OptIn(ExperimentalContracts::class)
internal fun ByteArray?.isNullOrEmpty(): Boolean {
    contract { returns(false) implies (this@isNullOrEmpty != null) }
    return this == null || isEmpty()
}
