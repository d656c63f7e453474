/*
 * Lists, deletes and saves the member's consignee addresses, each as a network task whose
 * callbacks report to the viewer. All callbacks share the viewer field and check it first;
 * onDestroy nulls it, so answers that arrive after the page is gone are dropped. Failures reach
 * onActionError with the MtopException status code, or -1 for other exceptions. loadAddresses is
 * static so the page's preload can run the same request without a presenter.
 */
package android.alibaba.member.address.presenter;

import android.alibaba.member.address.sdk.api.ShippingAddressApi;
import android.alibaba.member.sdk.pojo.ShippingAddressInfo;
import android.nirvana.core.async.TaskFactory;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.fastjson.JSON;
import com.alibaba.intl.android.mtop.MtopException;
import com.alibaba.intl.android.mtop.MtopResponseWrapper;

import java.util.ArrayList;
import java.util.List;

import unnamed.ShippingAddressService;

/**
 * Talks to the address service off the main thread and hands the answers to the viewer while it
 * is attached.
 */
public class ShippingAddressPresenterImpl implements ShippingAddressPresenter {

    /**
     * Passed as actionModel to onActionSuccess and tells the viewer whether the address was
     * deleted or saved.
     */
    public static final String ACTION_DELETE = "delete";
    public static final String ACTION_SAVE = "save";

    private final ShippingAddressApi api = new ShippingAddressService();
    /**
     * Not final, because onDestroy clears it.
     */
    private ShippingAddressViewer viewer;

    public ShippingAddressPresenterImpl(ShippingAddressViewer viewer) {
        this.viewer = viewer;
    }

    /** The member's addresses for a scene, as the list API answers them. */
    public static ArrayList<ShippingAddressInfo> loadAddresses(ShippingAddressApi api, String scene) throws MtopException {
        // The locale is the app's current language; type and role are fixed as "consignee" and
        // "buyer".
        String locale = SourcingBase.getInstance().getRuntimeContext().getCurrentLanguage();
        MtopResponseWrapper response = api.listShippingAddress("consignee", "buyer", locale, scene);
        if (response == null || !response.isApiSuccess()) {
            throw new MtopException(response == null ? "no response" : response.getRetMsg());
        }
        org.json.JSONObject data = response.getDataJsonObject();
        org.json.JSONArray list = data == null ? null : data.optJSONArray("result");
        // data.result is turned back into text so fastjson can bind it to ShippingAddressInfo. A
        // missing result array gives an empty list, not null.
        List<ShippingAddressInfo> parsed = list == null ? null : JSON.parseArray(list.toString(), ShippingAddressInfo.class);
        return parsed == null ? new ArrayList<>() : new ArrayList<>(parsed);
    }

    @Override
    public void listAddressInfo(String scene) {
        TaskFactory.forJob(() -> loadAddresses(api, scene)).success(addresses -> {
            if (viewer != null) {
                viewer.showAddresses(addresses);
            }
        }).error(e -> {
            if (viewer != null) {
                viewer.onActionError(codeOf(e), e.getMessage());
            }
        }).fireNetworkAsync();
    }

    @Override
    public void deleteAddressInfo(ShippingAddressInfo addressInfo) {
        // A null address means there is nothing to delete: no task runs and the viewer hears
        // nothing.
        if (addressInfo == null) {
            return;
        }
        TaskFactory.forJob(() -> {
            MtopResponseWrapper response = api.deleteShippingAddress(addressInfo.getMyAddressSnapshotId());
            if (response == null || !response.isApiSuccess()) {
                throw new MtopException(response == null ? "no response" : response.getRetMsg());
            }
            // The success value is the same address object that was passed in.
            return addressInfo;
        }).success(deleted -> {
            if (viewer != null) {
                viewer.onActionSuccess(deleted, ACTION_DELETE);
            }
        }).error(e -> {
            if (viewer != null) {
                viewer.onActionError(codeOf(e), e.getMessage());
            }
        }).fireNetworkAsync();
    }

    /**
     * Sends the whole address as JSON to create (no snapshot id yet) or update. The answer's
     * "result" is the address id; an "addressCorrectedInfo" in the answer is the service's
     * suggested correction, handed to the viewer on the address.
     */
    @Override
    public void updateAddressInfo(ShippingAddressInfo addressInfo) {
        if (addressInfo == null) {
            return;
        }
        TaskFactory.forJob(() -> {
            // A null or empty snapshot id means the address has not been stored yet, so it is
            // added; otherwise it is updated. For example, a freshly filled form has no id and
            // goes to addShippingAddress.
            boolean isNew = android.text.TextUtils.isEmpty(addressInfo.getMyAddressSnapshotId());
            String contactAddress = JSON.toJSONString(addressInfo);
            MtopResponseWrapper response = isNew ? api.addShippingAddress(contactAddress) : api.updateShippingAddress(contactAddress);
            if (response == null || !response.isApiSuccess()) {
                throw new MtopException(response == null ? "no response" : response.getRetMsg());
            }
            org.json.JSONObject data = response.getDataJsonObject();
            // Only a new address takes the returned result as its id, and only when that result is
            // non-empty.
            if (data != null && isNew && !android.text.TextUtils.isEmpty(data.optString("result"))) {
                addressInfo.addressSnapshotId = data.optString("result");
            }
            org.json.JSONObject corrected = data == null ? null : data.optJSONObject("addressCorrectedInfo");
            // Assigned on every successful save, so a correction from an earlier save does not
            // linger when this answer carries none.
            addressInfo.addressCorrectedInfo = corrected == null ? null
                    : JSON.parseObject(corrected.toString(), ShippingAddressInfo.AddressCorrectedInfo.class);
            return addressInfo;
        }).success(saved -> {
            if (viewer != null) {
                viewer.onActionSuccess(saved, ACTION_SAVE);
            }
        }).error(e -> {
            if (viewer != null) {
                viewer.onActionError(codeOf(e), e.getMessage());
            }
        }).fireNetworkAsync();
    }

    @Override
    public void onDestroy() {
        viewer = null;
    }

    /**
     * -1 stands for failures that carry no MTOP status code.
     */
    private static int codeOf(Exception e) {
        return e instanceof MtopException ? ((MtopException) e).getErrorStatusCode() : -1;
    }
}
