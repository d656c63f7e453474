/*
 * Handles a tap that shares the user's business card in a chat. A stored int preference picks the
 * path. At its default of 0 the user is sent to the card edit page, with a flag set to auto-send
 * afterward. Any other value sends the card to the chat target straight away. Both paths read the
 * same two display preferences and turn them into booleans with one rule.
 */
package com.alibaba.hermes.im.model;

import android.alibaba.support.analytics.PageTrackInfo;
import android.alibaba.track.base.BusinessTrackInterface;
import android.content.Context;
import android.nirvana.core.async.TaskFactory;

import com.alibaba.hermes.im.presenter.PresenterChat;
import com.alibaba.hermes.im.sdk.biz.BizChat;
import com.alibaba.hermes.im.util.HermesBizUtil;
import com.alibaba.openatm.model.ImMessage;

import unnamed.PreferenceHelper;

public class ShareBusinessCardBusiness extends BusinessHandler {

    @Override
    public void onClick(final Context context, PresenterChat presenterChat, PageTrackInfo pti, ImMessage imMessage, String content) {
        // The key is missing until something else writes it, so a first-time user reads 0 and
        // lands on the edit path.
        if(PreferenceHelper.getIntWithDefault(context, "show_new_badge", 0) == 0){
            BusinessTrackInterface.getInstance().onClickEvent(pti, "excange_card_edit");
            // Set before opening the edit page, so code that reads this flag later knows a send
            // should follow the edit.
            PreferenceHelper.putBoolean(context, "need_auto_send_card", true);
            goEdit(context);
        }else {
            BusinessTrackInterface.getInstance().onClickEvent(pti, "excange_card_send");
            doBusinessCardSendNew(context, presenterChat.getSelfAliId(), presenterChat.getTargetAliId());
        }
    }

    private void goEdit(Context context){
        int showCompany  = PreferenceHelper.getIntWithDefault(context, "show_company", 0);
        int showCertificates = PreferenceHelper.getIntWithDefault(context, "show_certifications", 0);
        // Only stored values 0 or 1 mean "show". With an unset key, 0 gives true for both flags. A
        // stored 2, for example, gives false.
        HermesBizUtil.jumpBusinessCardPageForResult(context, showCompany == 1 || showCompany == 0, showCertificates == 1 || showCertificates == 0);
    }

    private void doBusinessCardSendNew(final Context context, final String mSelfAliId, final String mTargetAliId){
        // The preference reads and the send run inside the TaskFactory job rather than in onClick
        // itself.
        TaskFactory.forJob(() -> {
            int showCompany  = PreferenceHelper.getIntWithDefault(context, "show_company", 0);
            int showCertificates = PreferenceHelper.getIntWithDefault(context, "show_certifications", 0);
            boolean _showCompany = showCompany == 1 || showCompany == 0;
            // Trade assurance is always shown and the extra info is always empty; only company and
            // certifications come from preferences.
            boolean _showTradeAssuranceId  = true;
            boolean _showCertificates = showCertificates == 1 ||  showCertificates == 0;
            String _extraInfo = "";
            return BizChat.getInstance().sendBusinessCardNew(mSelfAliId, mTargetAliId, _showCompany, _showTradeAssuranceId, _showCertificates, _extraInfo);
        }).setListener(result -> {
        }).execute();
    }
}
