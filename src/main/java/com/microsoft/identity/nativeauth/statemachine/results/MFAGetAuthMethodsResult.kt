/*
 * Declares a marker type that adds no members to Result.
 */
package com.microsoft.identity.nativeauth.statemachine.results

interface MFAGetAuthMethodsResult : Result
