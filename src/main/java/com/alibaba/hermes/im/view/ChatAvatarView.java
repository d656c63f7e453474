package com.alibaba.hermes.im.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.alibaba.intl.android.picture.widget.LoadableImageView;
import com.galnetra.android.app.R;

/**
 * A chat partner's avatar: his picture when he has one, else the plain avatar placeholder; the
 * name is its description.
 */
public class ChatAvatarView extends LoadableImageView {

    public ChatAvatarView(Context context) {
        super(context);
    }

    public ChatAvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAvatar(String url, String name) {
        setContentDescription(name);
        if (TextUtils.isEmpty(url)) {
            setImageResource(R.drawable.ic_chat_member);
        } else {
            load(url);
        }
    }
}
