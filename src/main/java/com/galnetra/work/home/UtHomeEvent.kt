package com.galnetra.work.home

/** Click events of the work home input area, in the home page's ":::accio_page.*" form. */
internal object UtHomeEvent {
    const val INPUT_AREA_CLK = ":::accio_page.input_area_clk"
    const val AUTO_FREE_MODE_CLK = ":::accio_page.auto_free_mode_clk"
    const val VOICE_ENTRY_CLK = ":::accio_page.voice_entry_clk"
}
