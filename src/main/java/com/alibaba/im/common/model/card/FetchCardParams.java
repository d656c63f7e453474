/*
 * Holds the request data for one dynamic card. Callers fill a Builder and call build(TrackFrom),
 * which copies the builder's values into a fresh FetchCardParams and its nested Card, falling back
 * to the message for ids, card type and parameters. The result has getters only, so it cannot be
 * changed after build. The TrackFrom given to build is kept on the instance but marked transient.
 */
package com.alibaba.im.common.model.card;

import android.alibaba.track.base.model.TrackFrom;

import com.alibaba.im.common.presenter.PresenterBusinessCard;
import com.alibaba.openatm.model.ImMessage;
import com.alibaba.openatm.openim.factory.PaasMessageUtils;

/**
 * Everything a card request needs, kept as JSON for the search parser: the card (type, link, the two
 * parties, its parameters), the message it belongs to (id, cache id), both login ids, the chat token
 * and the language to translate to. Where the request comes from is not kept.
 */
public class FetchCardParams {

    /**
     * Never null on a built instance: build always sets a new Card, even when every card field is
     * null.
     */
    private Card card;
    private String cacheId;
    private String messageId;
    private String selfLoginId;
    private String targetLoginId;
    private String toLanguageCode;
    private String chatToken;
    /**
     * transient, so Java serialization and JSON serializers that honour the modifier leave it out;
     * it exists only on the in-memory object.
     */
    private transient TrackFrom trackFrom;

    public static Builder builder() {
        return new Builder();
    }

    public Card getCard() {
        return card;
    }

    public String getCacheId() {
        return cacheId;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getSelfLoginId() {
        return selfLoginId;
    }

    public String getTargetLoginId() {
        return targetLoginId;
    }

    public String getToLanguageCode() {
        return toLanguageCode;
    }

    public String getChatToken() {
        return chatToken;
    }

    public TrackFrom getTrackFrom() {
        return trackFrom;
    }

    /** The card asked for: type, link (for link and system cards), sender and receiver ali ids, parameters. */
    public static class Card {
        /**
         * Set from cardType(...) when given, else taken from the message during build; stays null
         * when neither is set.
         */
        private String cardType;
        private String cardUrl;
        private String fromAliId;
        private String toAliId;
        private String paramsStr;

        public String getCardType() {
            return cardType;
        }

        public String getCardUrl() {
            return cardUrl;
        }

        public String getFromAliId() {
            return fromAliId;
        }

        public String getToAliId() {
            return toAliId;
        }

        public String getParamsStr() {
            return paramsStr;
        }
    }

    /**
     * Builds the params of a message's card. Card type and parameters default to the message's own;
     * the sender is the message's author (the self account when it has none).
     */
    public static class Builder {
        /**
         * Optional; when null, build leaves messageId and cacheId null and uses the other builder
         * values unchanged.
         */
        private ImMessage message;
        private String selfLoginId;
        private String targetLoginId;
        private String selfAliId;
        private String targetAliId;
        private String cardUrl;
        private String cardType;
        private String paramsStr;
        private String toLanguageCode;
        private String chatToken;

        public Builder message(ImMessage message) {
            this.message = message;
            return this;
        }

        /**
         * Both ids are set together, self first; calling it again replaces both.
         */
        public Builder loginIdPair(String selfLoginId, String targetLoginId) {
            this.selfLoginId = selfLoginId;
            this.targetLoginId = targetLoginId;
            return this;
        }

        public Builder selfAliId(String selfAliId) {
            this.selfAliId = selfAliId;
            return this;
        }

        public Builder targetAliId(String targetAliId) {
            this.targetAliId = targetAliId;
            return this;
        }

        public Builder cardUrl(String cardUrl) {
            this.cardUrl = cardUrl;
            return this;
        }

        public Builder cardType(String cardType) {
            this.cardType = cardType;
            return this;
        }

        public Builder paramsStr(String paramsStr) {
            this.paramsStr = paramsStr;
            return this;
        }

        public Builder toLanguageCode(String toLanguageCode) {
            this.toLanguageCode = toLanguageCode;
            return this;
        }

        public Builder chatToken(String chatToken) {
            this.chatToken = chatToken;
            return this;
        }

        /**
         * Can be called more than once; each call makes new objects from the builder's current
         * values, so later setter calls do not change params already built.
         */
        public FetchCardParams build(TrackFrom trackFrom) {
            FetchCardParams params = new FetchCardParams();
            Card card = new Card();
            card.cardUrl = cardUrl;
            card.cardType = cardType;
            card.paramsStr = paramsStr;
            card.fromAliId = selfAliId;
            card.toAliId = targetAliId;
            if (message != null) {
                params.messageId = message.getId();
                params.cacheId = message.getCacheId();
                // An explicit cardType(...) wins; the message is asked only when none was given.
                // The same holds for paramsStr below.
                if (card.cardType == null) {
                    card.cardType = PresenterBusinessCard.getCardType(message);
                }
                if (card.paramsStr == null) {
                    card.paramsStr = PaasMessageUtils.getCardParams(message);
                }
                // A message with no author counts as written by self, so the builder's own
                // direction is kept.
                String authorAliId = message.getAuthor() != null ? message.getAuthor().getAliId() : null;
                // Example: selfAliId "A", targetAliId "B", message author "B": the card becomes
                // from B to A. The given targetAliId is dropped in this case, and when selfAliId
                // is null the receiver becomes null.
                if (authorAliId != null && !authorAliId.equals(selfAliId)) {
                    card.fromAliId = authorAliId;
                    card.toAliId = selfAliId;
                }
            }
            params.card = card;
            params.selfLoginId = selfLoginId;
            params.targetLoginId = targetLoginId;
            params.toLanguageCode = toLanguageCode;
            params.chatToken = chatToken;
            params.trackFrom = trackFrom;
            return params;
        }
    }
}
