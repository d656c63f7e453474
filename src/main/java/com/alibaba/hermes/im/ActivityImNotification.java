package com.alibaba.hermes.im;

import android.alibaba.member.base.MemberInterface;
import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.alibaba.android.intl.imbase.chat.pojo.ChatCoreParam;
import com.alibaba.hermes.im.util.OpenChatUtil;

/**
 * Where a chat notification of the push presenter leads (extras key_type, key_id, key_name,
 * key_aliId): opens the chat with key_aliId for the signed-in account, then closes.
 */
public class ActivityImNotification extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String aliId = getIntent().getStringExtra("key_aliId");
        if (!TextUtils.isEmpty(aliId)) {
            ChatCoreParam param = new ChatCoreParam.Builder()
                    .selfAliId(MemberInterface.getInstance().getCurrentAccountAliId())
                    .targetAliId(aliId)
                    .fromPage("im_notification")
                    .build();
            OpenChatUtil.openChat(this, param);
        }
        finish();
    }
}
