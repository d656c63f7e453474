package com.galnetra.work.home

import unnamed.AccountSession

/** Where home attachments upload: the OSS business id is the signed-in account (none when signed out). */
internal object AccioWorkAttachmentPlanner {
    val ossBizId: String?
        get() = AccountSession.getInstance().currentAccountId()
}
