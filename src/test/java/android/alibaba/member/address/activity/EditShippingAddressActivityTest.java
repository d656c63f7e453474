/*
 * Tests the shipping-address form and list through their routes under Robolectric, with a
 * signed-in MemberTestSession. setUp gives the gateway a US division and a US form configuration
 * whose address.postCode field carries a five-digit regular expression and a failure tip. Each
 * test builds activities from routed intents, drives their views, and polls with await until the
 * asynchronous loads land. It checks both the activities' results and the address count the
 * gateway keeps for the member. tearDown clears the static fields of LocalDataUtils and
 * ShippingAddressTagListCache, so one test's country data, zip rules and tags do not carry into
 * the next.
 */
package android.alibaba.member.address.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.alibaba.member.MemberTestSession;
import android.alibaba.member.address.cache.ShippingAddressTagListCache;
import android.alibaba.member.sdk.pojo.ShippingAddressInfo;
import android.alibaba.member.util.LocalDataUtils;
import android.app.Activity;
import android.content.Intent;
import android.nirvana.core.bus.route.RouteConfig;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.intl.android.routes.AccioMemberRouteProvider;
import com.galnetra.android.app.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

import stubs.gateway.AddressApis;
import stubs.gateway.AddressFormConfigApi;
import stubs.gateway.DivisionApi;
import stubs.gateway.AddressLookupApis;

import unnamed.ShippingAddressService;

/**
 * J033 (add, edit, confirm): the address form opened by its route, with the member signed in.
 * The gateway's address store keeps what the form saves; its form-configuration store holds the
 * form of a country whose zip must be five digits; its lookups answer the address tags and a
 * country's states.
 */
@RunWith(RobolectricTestRunner.class)
public class EditShippingAddressActivityTest {
    private MemberTestSession session;
    /**
     * The gateway's address store, queried by count(aliId) to see what the form actually saved.
     */
    private AddressApis addresses;
    private DivisionApi divisions;

    @Before
    public void setUp() throws Exception {
        session = new MemberTestSession();
        session.signIn();
        addresses = session.gateway.api(AddressApis.LIST);
        divisions = session.gateway.api(DivisionApi.NAME);
        // Registers US under the display name "United States", which chooseCountry matches against
        // the chooser's row titles.
        divisions.addCountry("US", "United States", "1", "USD");
        AddressFormConfigApi forms = session.gateway.api(AddressFormConfigApi.NAME);
        JSONObject zipRule = new JSONObject();
        // Exactly five digits: "60611" passes, while the four-digit "6061" fails and shows
        // checkFailedTipsText.
        zipRule.put("regExp", "^[0-9]{5}$");
        zipRule.put("checkFailedTipsText", "Enter a 5-digit ZIP code");
        zipRule.put("checkFailedTipsMdsKey", "zip_5_digits");
        JSONObject rule = new JSONObject();
        // Both switches are on, so the zip must be present and must match every expression in
        // regExps.
        rule.put("checkRegExp", true);
        rule.put("requireNotNull", true);
        rule.put("regExps", array(zipRule));
        JSONObject zip = new JSONObject();
        zip.put("order", 8);
        zip.put("fieldKey", "address.postCode");
        zip.put("fieldLabel", "ZIP code");
        zip.put("rule", rule);
        JSONObject form = new JSONObject();
        form.put("countryCode", "US");
        form.put("enableAssociation", true);
        form.put("enableMultiLangInput", true);
        form.put("formFields", array(zip));
        // Stores the form, so choosing the US in the form loads this configuration and its zip
        // rule.
        forms.putForm(form);
        // Routes are registered only after the gateway is ready, since the tests route right away.
        AccioMemberRouteProvider.registerRouteProvider(RouteConfig.getInstance());
    }

    @After
    public void tearDown() {
        session.close();
        // These are static fields, so they outlive the activity and must be reset by hand between
        // tests.
        LocalDataUtils.localData = null;
        LocalDataUtils.postCodeRules = null;
        LocalDataUtils.postCodeErrorText = null;
        ShippingAddressTagListCache.getInstance().tags = null;
    }

    private static JSONArray array(Object... items) {
        // Copies into a new ArrayList because Arrays.asList alone gives a fixed-size list.
        return new JSONArray(new java.util.ArrayList<>(java.util.Arrays.asList(items)));
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Same polling as elsewhere but with 300 rounds, about six seconds at most. It still never
        // fails by itself.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Routes from a throwaway activity and idles so any posted routing steps run. It returns the
     * recorded intent, or null if the route started nothing.
     */
    private Intent route(String link) {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        RouteConfig.getInstance().getRouter().jumpPage(from, link);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(from).getNextStartedActivity();
    }

    private static void type(Activity page, int id, String text) {
        ((EditText) page.findViewById(id)).setText(text);
    }

    /** Picks the country in the form's country chooser (the gateway's division list). */
    private static void chooseCountry(EditShippingAddressActivity page, String name) throws InterruptedException {
        // Clicking the country row opens a bottom chooser dialog, looked for among the page's
        // dialog fragments.
        page.findViewById(R.id.activity_add_shipping_address_country_region_view).performClick();
        // A one-element array lets the lambda hand back the list it found, since lambdas capture
        // only effectively final locals.
        RecyclerView[] list = new RecyclerView[1];
        await(() -> {
            for (Fragment f : page.getSupportFragmentManager().getFragments()) {
                if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null) {
                    RecyclerView rv = ((DialogFragment) f).getDialog().findViewById(R.id.id_list_bottom_chooser);
                    // The list counts as loaded only once it holds more than one row.
                    if (rv != null && rv.getAdapter() != null && rv.getAdapter().getItemCount() > 1) {
                        list[0] = rv;
                        return true;
                    }
                }
            }
            return false;
        });
        assertNotNull("the country list did not load", list[0]);
        // An exact 1080x1920 measure and layout make the RecyclerView create its child rows.
        // Without a layout pass getChildCount stays 0.
        list[0].measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list[0].layout(0, 0, 1080, 1920);
        for (int i = 0; i < list[0].getChildCount(); i++) {
            View row = list[0].getChildAt(i);
            TextView title = row.findViewById(R.id.id_tv_bottom_chooser_title);
            // Title text must match exactly. If no row matches, nothing is clicked, the wait below
            // runs out and the assertion fails.
            if (title != null && name.equals(title.getText().toString())) {
                row.performClick();
                break;
            }
        }
        // the country's form configuration loads, then the form shows the country
        await(() -> name.equals(((TextView) page.findViewById(R.id.activity_add_shipping_address_country_region_selected_tv)).getText().toString()));
        assertEquals(name, ((TextView) page.findViewById(R.id.activity_add_shipping_address_country_region_selected_tv)).getText().toString());
    }

    /**
     * Stores the address in the gateway through the address service directly, skipping the form,
     * so a test can start from an existing address.
     */
    private String seedAddress(String street) throws Exception {
        ShippingAddressInfo info = new ShippingAddressInfo();
        info.setMyContractName("Ann Buyer");
        info.setMyMobileNumber("5550100");
        info.setMyCountryCode("US");
        info.setMyCountryName("United States");
        info.setMyStateName("Illinois");
        info.setMyCityName("Springfield");
        info.setMyAddress1(street);
        info.setMyZipCode("62701");
        new ShippingAddressService().addShippingAddress(JSON.toJSONString(info));
        return street;
    }

    private EditShippingAddressActivity openForm(Intent intent) throws InterruptedException {
        // setup runs create, start and resume, and the idle lets the page's first posted work run
        // before the test touches it.
        EditShippingAddressActivity page = Robolectric.buildActivity(EditShippingAddressActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return page;
    }

    /**
     * Fills every field but the country, which chooseCountry sets. Only the zip varies, so a test
     * can pick a valid or invalid one.
     */
    private void fillNewAddress(EditShippingAddressActivity page, String zip) {
        type(page, R.id.activity_add_shipping_address_contact_name_et, "Bob Buyer");
        type(page, R.id.activity_add_shipping_address_mobile_et, "5550199");
        type(page, R.id.activity_add_shipping_address_street_addr_et, "77 Lake Shore Dr");
        type(page, R.id.activity_add_shipping_address_state_et, "Illinois");
        type(page, R.id.activity_add_shipping_address_city_et, "Chicago");
        type(page, R.id.activity_add_shipping_address_zip_code_et, zip);
    }

    @Test
    public void addsAnAddressThroughTheFormAndTheListShowsIt() throws Exception {
        Intent intent = route("enalibaba://editShippingAddress");
        assertEquals(EditShippingAddressActivity.class.getName(), intent.getComponent().getClassName());
        EditShippingAddressActivity page = openForm(intent);
        chooseCountry(page, "United States");
        fillNewAddress(page, "60611");

        page.findViewById(R.id.activity_add_shipping_address_submit_btn).performClick();
        await(page::isFinishing);

        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        // The saved address comes back in the result intent under "shippingAddress".
        ShippingAddressInfo saved = (ShippingAddressInfo) shadowOf(page).getResultIntent().getSerializableExtra("shippingAddress");
        // The compact form joins street, city, state, zip and country with ", ", giving "77 Lake
        // Shore Dr, Chicago, Illinois, 60611, United States".
        assertEquals("77 Lake Shore Dr, Chicago, Illinois, 60611, United States", saved.getCompactShippingAddress());
        assertEquals(1, addresses.count(session.aliId));

        ListShippingAddressActivity list = Robolectric.buildActivity(ListShippingAddressActivity.class,
                route("enalibaba://shippingAddressList?type=manage")).setup().get();
        RecyclerView rows = list.findViewById(R.id.activity_shipping_address_rv);
        await(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 1);
        // A measure spec of 0 is UNSPECIFIED, so the list is measured without bounds before layout
        // creates its rows.
        rows.measure(0, 0);
        rows.layout(0, 0, 1080, 1920);
        assertEquals("77 Lake Shore Dr, Chicago, Illinois, 60611, United States",
                ((TextView) rows.getChildAt(0).findViewById(R.id.item_shipping_address_tv)).getText().toString());
        assertEquals("Bob Buyer", saved.getMyContractPersion());
    }

    @Test
    public void aZipAgainstTheCountrysRuleShowsItsTipAndSendsNothing() throws Exception {
        EditShippingAddressActivity page = openForm(route("enalibaba://editShippingAddress"));
        chooseCountry(page, "United States");
        // "6061" has four digits, so it fails ^[0-9]{5}$.
        fillNewAddress(page, "6061");

        page.findViewById(R.id.activity_add_shipping_address_submit_btn).performClick();
        // Only a single idle runs before the asserts, so the tip must appear without waiting on
        // the gateway.
        shadowOf(Looper.getMainLooper()).idle();

        TextView zipError = page.findViewById(R.id.activity_add_shipping_zip_code_error);
        assertEquals(View.VISIBLE, zipError.getVisibility());
        assertEquals("Enter a 5-digit ZIP code", zipError.getText().toString());
        assertTrue(!page.isFinishing());
        // The count stays 0 because the invalid form sent nothing to the gateway.
        assertEquals(0, addresses.count(session.aliId));
    }

    @Test
    public void editsAnAddressFromTheListAndTheListReloads() throws Exception {
        seedAddress("1 Main St");
        ListShippingAddressActivity list = Robolectric.buildActivity(ListShippingAddressActivity.class,
                route("enalibaba://shippingAddressList?type=manage")).setup().get();
        RecyclerView rows = list.findViewById(R.id.activity_shipping_address_rv);
        await(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 1);
        rows.measure(0, 0);
        rows.layout(0, 0, 1080, 1920);
        // The row's edit button starts the edit page, which Robolectric only records on the list
        // activity.
        rows.getChildAt(0).findViewById(R.id.item_shipping_address_edit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent edit = shadowOf(list).getNextStartedActivity();
        assertEquals(EditShippingAddressActivity.class.getName(), edit.getComponent().getClassName());

        EditShippingAddressActivity page = openForm(edit);
        EditText street = page.findViewById(R.id.activity_add_shipping_address_street_addr_et);
        // The form opens prefilled with the seeded street.
        assertEquals("1 Main St", street.getText().toString());
        street.setText("2 Elm St");
        page.findViewById(R.id.activity_add_shipping_address_submit_btn).performClick();
        await(page::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        // Still one address: the edit replaced the stored one instead of adding a second.
        assertEquals(1, addresses.count(session.aliId));

        // Activities built separately are not linked, so the edit page's result is delivered to
        // the list by hand.
        shadowOf(list).receiveResult(edit, Activity.RESULT_OK, shadowOf(page).getResultIntent());
        await(() -> {
            // Re-measured on every poll because new adapter data turns into child views only after
            // a layout pass.
            rows.measure(0, 0);
            rows.layout(0, 0, 1080, 1920);
            return rows.getChildCount() == 1 && ((TextView) rows.getChildAt(0).findViewById(R.id.item_shipping_address_tv))
                    .getText().toString().startsWith("2 Elm St");
        });
        // Every field but the street stays as seeded: Springfield, Illinois, 62701, United States.
        assertEquals("2 Elm St, Springfield, Illinois, 62701, United States",
                ((TextView) rows.getChildAt(0).findViewById(R.id.item_shipping_address_tv)).getText().toString());
    }

    @Test
    public void aCorrectedAddressIsConfirmedAndTheSuggestionSaved() throws Exception {
        // the address service corrects this street: the first save (no choice made yet) is
        // answered with the corrected street and zip; the save after the choice is stored
        addresses.addCorrection("77 Lake Shore Dr", "77 N Lake Shore Dr", "60611");
        EditShippingAddressActivity page = openForm(route("enalibaba://editShippingAddress"));
        chooseCountry(page, "United States");
        fillNewAddress(page, "60601");
        page.findViewById(R.id.activity_add_shipping_address_submit_btn).performClick();

        Intent[] confirm = new Intent[1];
        // peekNextStartedActivity does not consume the intent, and the assignment keeps the first
        // one found for use below.
        await(() -> (confirm[0] = shadowOf(page).peekNextStartedActivity()) != null);
        assertEquals(ConfirmAddressPopupActivity.class.getName(), confirm[0].getComponent().getClassName());
        // Nothing is stored yet: the first save was answered with the correction instead of being
        // kept.
        assertEquals(0, addresses.count(session.aliId));

        ConfirmAddressPopupActivity popup = Robolectric.buildActivity(ConfirmAddressPopupActivity.class, confirm[0]).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The original line keeps the typed zip 60601, while the suggestion carries the corrected
        // street and zip 60611.
        assertEquals("77 Lake Shore Dr, Chicago, Illinois, 60601, United States",
                ((TextView) popup.findViewById(R.id.tv_confirm_address_original)).getText().toString());
        assertEquals("77 N Lake Shore Dr, Chicago, Illinois, 60611, United States",
                ((TextView) popup.findViewById(R.id.tv_confirm_address_suggest)).getText().toString());
        // the suggestion is chosen by default
        popup.findViewById(R.id.activity_add_shipping_address_submit_btn).performClick();
        // The popup sets its OK result as soon as the button is clicked, with no wait.
        assertEquals(Activity.RESULT_OK, shadowOf(popup).getResultCode());

        // Hands the popup's choice back to the form, which then saves again and finishes.
        shadowOf(page).receiveResult(confirm[0], Activity.RESULT_OK, shadowOf(popup).getResultIntent());
        await(page::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        assertEquals(1, addresses.count(session.aliId));
        ShippingAddressInfo saved = (ShippingAddressInfo) shadowOf(page).getResultIntent().getSerializableExtra("shippingAddress");
        // The stored address is the suggestion, not what was typed.
        assertEquals("77 N Lake Shore Dr", saved.getMyAddress1());
        assertEquals("60611", saved.getMyZip());
        assertEquals("useCorrection", saved.correctionOperationType);
    }

    @Test
    public void theFormShowsTheAddressTagsAndACountryWithStatesLocksTheStateToItsList() throws Exception {
        AddressLookupApis lookups = session.gateway.api(AddressLookupApis.TAGS);
        // Two consignee tags, expected in the form in the order they are added.
        lookups.addTag("consignee", "home", "Home");
        lookups.addTag("consignee", "office", "Office");
        // Canada gets a state list holding only Ontario, unlike the US, which has no divisions
        // here.
        divisions.addCountry("CA", "Canada", "1", "CAD");
        divisions.addDivision("CA", "CA-ON", "Ontario");
        ShippingAddressInfo info = new ShippingAddressInfo();
        info.setMyContractName("Ann Buyer");
        info.setMyMobileNumber("5550100");
        info.setMyCountryCode("CA");
        info.setMyCountryName("Canada");
        info.setMyStateName("Ontario");
        info.setMyCityName("Toronto");
        info.setMyAddress1("1 Front St");
        info.setMyZipCode("M5J 2X5");
        // A Canadian address is stored directly, so editing it opens the form with Canada already
        // chosen.
        new ShippingAddressService().addShippingAddress(JSON.toJSONString(info));
        ListShippingAddressActivity list = Robolectric.buildActivity(ListShippingAddressActivity.class,
                route("enalibaba://shippingAddressList?type=manage")).setup().get();
        RecyclerView rows = list.findViewById(R.id.activity_shipping_address_rv);
        await(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 1);
        rows.measure(0, 0);
        rows.layout(0, 0, 1080, 1920);
        rows.getChildAt(0).findViewById(R.id.item_shipping_address_edit).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        EditShippingAddressActivity page = openForm(shadowOf(list).getNextStartedActivity());
        ViewGroup tags = page.findViewById(R.id.id_shipping_address_group);
        // Waits until both tags are drawn as children of the tag group.
        await(() -> tags.getChildCount() == 2);
        assertEquals("Home", ((TextView) tags.getChildAt(0)).getText().toString());
        assertEquals("Office", ((TextView) tags.getChildAt(1)).getText().toString());
        EditText state = page.findViewById(R.id.activity_add_shipping_address_state_et);
        // a state list makes the field pick-only: no typing
        await(() -> state.getInputType() == InputType.TYPE_NULL);
        assertEquals("Canada's states are picked from its list", InputType.TYPE_NULL, state.getInputType());
        // The stored state stays in the field after it becomes pick-only.
        assertEquals("Ontario", state.getText().toString());
    }
}
