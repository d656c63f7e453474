package android.alibaba.member.address.presenter;

import android.alibaba.member.address.sdk.pojo.AddressSearchActualResult;
import android.alibaba.member.address.sdk.pojo.AddressSearchResult;
import android.alibaba.member.address.sdk.pojo.RegionEntity;

import java.util.ArrayList;

/**
 * The address form's searches through the address service's map places: places matching typed
 * text, the full address of a picked place, and the regions of a post code.
 */
public interface GoogleMapAddressPresenter {

    interface GoogleAddressViewer {
        void showSearchResults(ArrayList<AddressSearchResult> addressSearchResultArrayList);

        void showSearchRegionResults(ArrayList<RegionEntity> regionEntityArrayList);

        /** result null: the place could not be resolved; address1 is the row's text. */
        void selectActualResult(AddressSearchActualResult result, String address1);
    }

    void queryFuzzyPlace(String country, String searchText, boolean strengthenIfHit, String locale, String addressPageId);

    void queryActualPlace(String placeId, String mainText, String locale, String addressCountryCode, String addressPageId);

    void getRegionByPostCode(String countryCode, String postCode, String locale, String addressPageId);
}
