package com.galnetra.work.runtime

private suspend fun refreshModels() {
    if (!checkSessionOwner(AccioWorkRuntime.instance, "refreshModels")) return
    runCatching {
        val models = featureRefreshDelegate()
            ?.refreshModels()
            ?: error("Feature refresh delegate is not installed")
        // The size is discarded; getOrThrow only turns a failed result into a swallowed exception.
        models.getOrThrow().size
    }
}
