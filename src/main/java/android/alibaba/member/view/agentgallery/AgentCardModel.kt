/*
 * Pairs a drawable resource with caption text for one agent card, and supplies a fixed default set
 * of ten cards. The caption strings are looked up each time getDefaultCards runs, so every call
 * reads the application context's current resources.
 */
package android.alibaba.member.view.agentgallery

import com.galnetra.android.app.R
import com.alibaba.android.sourcingbase.SourcingBase

data class AgentCardModel(
    val imageRes: Int,
    val caption: String
) {
    companion object {
        /**
         * Builds a new list on every call, and the order below is the order callers receive. Every
         * entry needs both its drawable and its string resource to exist.
         */
        fun getDefaultCards(): List<AgentCardModel> {
            // Takes the application context from the SourcingBase singleton, so no view or
            // activity context is needed. The singleton must already hold its context when this
            // runs.
            val context = SourcingBase.getInstance().applicationContext
            return listOf(
                AgentCardModel(R.drawable.img_login_agent_assistant, context.getString(R.string.member_agent_caption_assistant)),
                AgentCardModel(R.drawable.img_login_agent_design_expert, context.getString(R.string.member_agent_caption_design_expert)),
                AgentCardModel(R.drawable.img_login_agent_sourcing_expert, context.getString(R.string.member_agent_caption_sourcing_expert)),
                AgentCardModel(R.drawable.img_login_agent_global_seller, context.getString(R.string.member_agent_caption_global_seller)),
                AgentCardModel(R.drawable.img_login_agent_site_builder, context.getString(R.string.member_agent_caption_site_builder)),
                AgentCardModel(R.drawable.img_login_agent_ecommerce, context.getString(R.string.member_agent_caption_ecommerce)),
                AgentCardModel(R.drawable.img_login_agent_seo_geo, context.getString(R.string.member_agent_caption_seo_geo)),
                AgentCardModel(R.drawable.img_login_agent_1688_assistant, context.getString(R.string.member_agent_caption_1688_assistant)),
                AgentCardModel(R.drawable.img_login_agent_sales_expert, context.getString(R.string.member_agent_caption_sales_expert)),
                AgentCardModel(R.drawable.img_login_agent_lead_expert, context.getString(R.string.member_agent_caption_lead_expert))
            )
        }
    }
}
