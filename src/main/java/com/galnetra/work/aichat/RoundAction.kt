package com.galnetra.work.aichat

/** Actions a chat round's rows hand to the screen through ChatRoundAdapterManager.setOnRoundAction. */
sealed class RoundAction {
    /** Copy the round's text to the clipboard. */
    data class Copy(val text: String) : RoundAction()

    /** Send the round's question again. */
    object Retry : RoundAction()

    /** A pushed card in the round was tapped; [clickData] holds its tracking fields. */
    data class CardPush(val clickData: Map<String, String?>) : RoundAction()
}
