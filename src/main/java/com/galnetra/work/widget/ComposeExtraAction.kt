/*
 * Fixed set of extra compose action kinds; the values carry no data.
 */
package com.galnetra.work.widget

enum class ComposeExtraAction {
    ENVIRONMENT,
    PROJECT,
    PERMISSION_MODE,
    CONNECTION_RETRY
}
