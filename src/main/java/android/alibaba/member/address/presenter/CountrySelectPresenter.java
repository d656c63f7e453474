package android.alibaba.member.address.presenter;

/**
 * Asks the address service whether a country has a province list, and a province a city list,
 * so the form can make those fields pick-only or free text.
 */
public interface CountrySelectPresenter {

    interface CountrySelectViewer {
        /** canSelect: the country has provinces to pick from. */
        void changeProvinceCanSelect(boolean canSelect);

        /** canSelect: the province has cities to pick from; isFirst: asked while loading the form. */
        void changeCityCanSelect(boolean canSelect, boolean isFirst);
    }

    void getProvinceList(String countryCode);

    void getCityList(String provinceId, boolean isLoadData);
}
