// Stand-in for the sign-in SDK's SNSConflictListener: told when the social account's email
// belongs to an existing account that must be bound first.
package com.taobao.android.sns4android;

import com.ali.user.mobile.model.SNSSignInAccount;

public interface SNSConflictListener {
    void onEmailLocked(SNSSignInAccount account);
}
