/*
 * Declares one method per remote business call. Every argument, counters and page numbers
 * included, travels as a String, and each answer comes back as the raw response wrapper for the
 * caller to parse. A failed call surfaces as MtopException.
 */
package com.galnetra.android.product.api;

import com.alibaba.intl.android.mtop.MtopException;
import com.alibaba.intl.android.mtop.MtopResponseWrapper;

/**
 * The product business calls (favorite groups, chat distribution, detail remainder, reviews);
 * ProductBizApiWorker sends each one as its mtop API.
 */
public interface ProductBizApi {
    MtopResponseWrapper addProductToList(String aliId, String groupId, String favorites) throws MtopException;

    MtopResponseWrapper chatDistribute(String chatToken, String bizType, String bizId, String defaultAliId) throws MtopException;

    MtopResponseWrapper createFavoriteGroup(String aliId, String name) throws MtopException;

    MtopResponseWrapper getProductDetailRemainData(String country, String productId, String dataSource, String conversationId, String requestId, String appVersion) throws MtopException;

    MtopResponseWrapper queryFavoriteGroups(String aliId, String entityType) throws MtopException;

    /**
     * Review cards are paged: currentPage and pageSize are passed as strings, and the store
     * variant below takes the same six parameters in the same order.
     */
    MtopResponseWrapper queryMoreProductReviewCard(String country, String productId, String pageSize, String companyId, String sellerId, String currentPage) throws MtopException;

    MtopResponseWrapper queryMoreStoreReviewCard(String country, String productId, String pageSize, String companyId, String sellerId, String currentPage) throws MtopException;

    MtopResponseWrapper removeProductFromList(String aliId, String items) throws MtopException;
}
