package com.alibaba.hermes.im.model.impl.dynamic;

import android.view.View;
import android.widget.TextView;

import com.alibaba.hermes.im.view.RoundCornerLayout;
import com.alibaba.im.common.view.FreeBlockCardView;

/**
 * The views of a dynamic card row's bubble: the card, its corner clip, and the translate action
 * with the translation engine's mark.
 */
public class DynamicCardViewHolder {
    public RoundCornerLayout mCardCorner;
    public FreeBlockCardView mFreeBlockCardView;
    public TextView mTranslateActionTv;
    public TextView mAliTranslateLogo;
}
