// Stand-in for the sign-in SDK's OauthOnClickListener: told which social platform's sign-in button
// was tapped.
package com.taobao.android.sns4android;

import android.view.View;

public interface OauthOnClickListener {
    void onClick(View view, SNSPlatform platform);
}
