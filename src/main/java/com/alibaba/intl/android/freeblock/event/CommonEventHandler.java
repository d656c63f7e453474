package com.alibaba.intl.android.freeblock.event;

/**
 * A card event handler told of the three things a card's views do: shown (attached), clicked and
 * long-clicked, each with the event's data.
 */
public abstract class CommonEventHandler implements EventHandler {

    public abstract void onViewAttached(FbEventData eventData);

    public abstract void onViewClicked(FbEventData eventData);

    public abstract void onViewLongClicked(FbEventData eventData);
}
