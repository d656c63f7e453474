package unnamed;

import android.alibaba.member.address.presenter.ShippingAddressPresenterImpl;
import android.alibaba.member.address.sdk.api.ShippingAddressApi;
import android.alibaba.member.address.sdk.pojo.AddressTag;
import android.alibaba.member.address.sdk.pojo.LocalDataBean;
import android.alibaba.member.sdk.pojo.ShippingAddressInfo;

import com.alibaba.fastjson.JSON;
import com.alibaba.intl.android.mtop.MtopException;
import com.alibaba.intl.android.mtop.MtopResponseWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * The address service's lookups the address pages make outside their presenters: the member's
 * addresses for the account facade, the address tags, the zip codes of a city and the per-country
 * form configuration. Each answers its "result" or throws MtopException.
 */
public final class AddressTagService {

    private static final AddressTagService INSTANCE = new AddressTagService();

    private final ShippingAddressApi api = new ShippingAddressService();

    public static AddressTagService getInstance() {
        return INSTANCE;
    }

    public List<ShippingAddressInfo> getShippingAddresses(String scene) throws Exception {
        return ShippingAddressPresenterImpl.loadAddresses(new ShippingAddressService(), scene);
    }

    private static String result(MtopResponseWrapper response) throws MtopException {
        if (response == null || !response.isApiSuccess()) {
            throw new MtopException(response == null ? "no response" : response.getRetMsg());
        }
        org.json.JSONObject data = response.getDataJsonObject();
        Object result = data == null ? null : data.opt("result");
        return result == null ? null : result.toString();
    }

    /** The tags an address can have (consignee addresses). */
    public List<AddressTag> listAddressTags() throws MtopException {
        String json = result(api.queryTagList("consignee"));
        List<AddressTag> tags = json == null ? null : JSON.parseArray(json, AddressTag.class);
        return tags == null ? new ArrayList<>() : tags;
    }

    /** The zip codes of a city (division id). */
    public List<String> queryZipCodeSuggestions(String cityCode, String addressPageId) throws MtopException {
        String json = result(api.queryPostCodesByDivisionId(cityCode, addressPageId));
        List<String> zips = json == null ? null : JSON.parseArray(json, String.class);
        return zips == null ? new ArrayList<>() : zips;
    }

    /** The address form configuration for a role, device type, scene and destination country. */
    public LocalDataBean handleTag(String role, String deviceType, String scene, String destCountryCode) throws MtopException {
        String json = result(api.queryAddressLocalizationFormConfig(role, deviceType, scene, destCountryCode));
        return json == null ? null : JSON.parseObject(json, LocalDataBean.class);
    }
}
