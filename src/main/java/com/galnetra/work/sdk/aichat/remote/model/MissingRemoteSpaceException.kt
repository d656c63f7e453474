/*
 * An IllegalStateException that always carries the same message about an invalid remote space.
 */
package com.galnetra.work.sdk.aichat.remote.model

class MissingRemoteSpaceException :
    IllegalStateException("Remote device did not return a valid space")
