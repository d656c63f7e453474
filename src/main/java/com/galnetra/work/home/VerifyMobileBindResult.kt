/*
 * Binds the number by passing it, the verify token and the entered code straight to bindMobile.
 */
package com.galnetra.work.home

import com.galnetra.work.mobilebind.AccioWorkMobileBindRepository

internal suspend fun verifyMobileBindResult(
    repository: AccioWorkMobileBindRepository,
    countryCode: String,
    mobile: String,
    verifyToken: String,
    code: String,
) = repository.bindMobile(countryCode, mobile, verifyToken, code)
