/*
 * Builds and sends remote MTOP calls for product details, reviews, chat distribution and favorite
 * groups. Each of the eight methods makes a fresh request for a named API at version "1.0" over
 * POST and copies its String arguments in as parameters under matching keys. It then hands the
 * request to the inherited executeMtopRequest, which returns a MtopResponseWrapper or throws
 * MtopException. The methods share no state, so they can be called in any order.
 */
package unnamed;

import com.galnetra.android.product.api.ProductBizApi;
import com.alibaba.intl.android.mtop.MtopException;
import com.alibaba.intl.android.mtop.MtopRequestWrapper;
import com.alibaba.intl.android.mtop.MtopResponseWrapper;
import com.alibaba.intl.android.network.http2.observable.BaseApiWorker;

/**
 * Every method clears appendDefaultParams on its request before sending, so a new endpoint added
 * here should follow the same build, add, flag and execute sequence.
 */
public class ProductBizApiWorker extends BaseApiWorker implements ProductBizApi {

    @Override
    public MtopResponseWrapper addProductToList(String aliId, String groupId, String favorites) throws MtopException {
        MtopRequestWrapper request = MtopRequestWrapper.build("mtop.alibaba.icbu.accio.favoritegroup.addtogroup", "1.0", "POST");
        request.addRequestParameters("aliId", aliId);
        request.addRequestParameters("groupId", groupId);
        request.addRequestParameters("favorites", favorites);
        // The group create, add and query calls and chatDistribute all set this login flag; the
        // other four methods leave it at the wrapper's default.
        request.setNeedLogin(true);
        request.appendDefaultParams = false;
        return this.executeMtopRequest(request, MtopResponseWrapper.class);
    }

    @Override
    public MtopResponseWrapper chatDistribute(String chatToken, String bizType, String bizId, String defaultAliId) throws MtopException {
        MtopRequestWrapper request = MtopRequestWrapper.build("mtop.alibaba.intl.accio.chat.distribute", "1.0", "POST");
        request.addRequestParameters("chatToken", chatToken);
        request.addRequestParameters("bizType", bizType);
        request.addRequestParameters("bizId", bizId);
        request.addRequestParameters("defaultAliId", defaultAliId);
        request.setNeedLogin(true);
        request.appendDefaultParams = false;
        return this.executeMtopRequest(request, MtopResponseWrapper.class);
    }

    @Override
    public MtopResponseWrapper createFavoriteGroup(String aliId, String name) throws MtopException {
        MtopRequestWrapper request = MtopRequestWrapper.build("mtop.alibaba.icbu.accio.favoritegroup.creategroup", "1.0", "POST");
        request.addRequestParameters("aliId", aliId);
        request.addRequestParameters("name", name);
        request.setNeedLogin(true);
        request.appendDefaultParams = false;
        return this.executeMtopRequest(request, MtopResponseWrapper.class);
    }

    @Override
    public MtopResponseWrapper getProductDetailRemainData(String country, String productId, String dataSource, String conversationId, String requestId, String appVersion) throws MtopException {
        MtopRequestWrapper request = MtopRequestWrapper.build("mtop.alibaba.intl.buyeragent.product.detail.remain", "1.0", "POST");
        request.addRequestParameters("country", country);
        request.addRequestParameters("productId", productId);
        request.addRequestParameters("dataSource", dataSource);
        request.addRequestParameters("conversationId", conversationId);
        request.addRequestParameters("requestId", requestId);
        request.addRequestParameters("appVersion", appVersion);
        request.appendDefaultParams = false;
        return this.executeMtopRequest(request, MtopResponseWrapper.class);
    }

    @Override
    public MtopResponseWrapper queryFavoriteGroups(String aliId, String entityType) throws MtopException {
        MtopRequestWrapper request = MtopRequestWrapper.build("mtop.alibaba.icbu.accio.favoritegroup.querygroups", "1.0", "POST");
        request.addRequestParameters("aliId", aliId);
        request.addRequestParameters("entityType", entityType);
        request.setNeedLogin(true);
        request.appendDefaultParams = false;
        return this.executeMtopRequest(request, MtopResponseWrapper.class);
    }

    @Override
    public MtopResponseWrapper queryMoreProductReviewCard(String country, String productId, String pageSize, String companyId, String sellerId, String currentPage) throws MtopException {
        MtopRequestWrapper request = MtopRequestWrapper.build("mtop.alibaba.intl.buyeragent.product.review", "1.0", "POST");
        request.addRequestParameters("country", country);
        request.addRequestParameters("productId", productId);
        request.addRequestParameters("pageSize", pageSize);
        request.addRequestParameters("companyId", companyId);
        request.addRequestParameters("sellerId", sellerId);
        request.addRequestParameters("currentPage", currentPage);
        request.appendDefaultParams = false;
        return this.executeMtopRequest(request, MtopResponseWrapper.class);
    }

    @Override
    public MtopResponseWrapper queryMoreStoreReviewCard(String country, String productId, String pageSize, String companyId, String sellerId, String currentPage) throws MtopException {
        MtopRequestWrapper request = MtopRequestWrapper.build("mtop.alibaba.intl.buyeragent.store.review", "1.0", "POST");
        request.addRequestParameters("country", country);
        request.addRequestParameters("productId", productId);
        request.addRequestParameters("pageSize", pageSize);
        request.addRequestParameters("companyId", companyId);
        request.addRequestParameters("sellerId", sellerId);
        request.addRequestParameters("currentPage", currentPage);
        request.appendDefaultParams = false;
        return this.executeMtopRequest(request, MtopResponseWrapper.class);
    }

    @Override
    public MtopResponseWrapper removeProductFromList(String aliId, String items) throws MtopException {
        MtopRequestWrapper request = MtopRequestWrapper.build("mtop.alibaba.icbu.accio.favoritegroup.deleteitems", "1.0", "POST");
        request.addRequestParameters("aliId", aliId);
        request.addRequestParameters("items", items);
        request.appendDefaultParams = false;
        // Nothing in this class catches MtopException, so a failure from executeMtopRequest
        // propagates to the caller unchanged, as in every other method.
        return this.executeMtopRequest(request, MtopResponseWrapper.class);
    }
}
