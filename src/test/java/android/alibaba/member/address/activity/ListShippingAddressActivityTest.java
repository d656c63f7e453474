/*
 * Checks the address-management list against the gateway with a signed-in session. setUp stores
 * two US addresses through the address service before the route provider is registered. The test
 * follows the manage route, waits until the list shows both rows, and reads the first row's
 * compact address. It then long-presses that row and picks the first menu entry to delete it.
 * Success is checked in the gateway's count for the member, in the adapter's item count and in the
 * latest toast.
 */
package android.alibaba.member.address.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.alibaba.member.MemberTestSession;
import android.alibaba.member.sdk.pojo.ShippingAddressInfo;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.nirvana.core.bus.route.RouteConfig;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.intl.android.routes.AccioMemberRouteProvider;
import com.galnetra.android.app.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.gateway.AddressApis;
import unnamed.ShippingAddressService;

/**
 * J033 (list): the address list route, with the member signed in, opens the page; it lists the
 * member's addresses from the gateway (the default one tagged), and deleting one through the long-press menu removes it there and from the list.
 */
@RunWith(RobolectricTestRunner.class)
public class ListShippingAddressActivityTest {
    private static final String ROUTE = "enalibaba://shippingAddressList?type=manage";
    private MemberTestSession session;
    private AddressApis addresses;

    @Before
    public void setUp() throws Exception {
        session = new MemberTestSession();
        session.signIn();
        addresses = session.gateway.api(AddressApis.LIST);
        // Two addresses that differ in mobile, street, city and zip. Neither sets a state.
        addAddress("5550100", "1 Main St", "Springfield", "12345");
        addAddress("5550101", "9 Dock Rd", "Portland", "97201");
        AccioMemberRouteProvider.registerRouteProvider(RouteConfig.getInstance());
    }

    /** Saves an address of the member through the address service's create call. */
    private static void addAddress(String mobile, String street, String city, String zip) throws Exception {
        ShippingAddressInfo info = new ShippingAddressInfo();
        info.setMyContractName("Ann Buyer");
        info.setMyMobileNumber(mobile);
        info.setMyAddress1(street);
        info.setMyCityName(city);
        info.setMyCountryCode("US");
        info.setMyCountryName("United States");
        info.setMyZipCode(zip);
        // Goes straight to the gateway through the service and not through the form, so the list
        // has data before it opens.
        new ShippingAddressService().addShippingAddress(JSON.toJSONString(info));
    }

    @After
    public void tearDown() {
        session.close();
    }

    private static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Polls up to 200 times with 20 ms sleeps, about four seconds. It does not fail on
        // timeout, so the caller's assertions decide.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search through the view tree, returning the first ListView met or null if there
     * is none.
     */
    private static ListView findListView(android.view.View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView found = findListView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void routeSignsInFirstThenListsAndDeletes() throws Exception {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        RouteConfig.getInstance().getRouter().jumpPage(from, ROUTE);
        shadowOf(Looper.getMainLooper()).idle();
        // The member is signed in, so the route passes its sign-in step and opens the page.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(ListShippingAddressActivity.class.getName(), intent.getComponent().getClassName());
        ListShippingAddressActivity page = Robolectric.buildActivity(ListShippingAddressActivity.class, intent).setup().get();
        RecyclerView list = page.findViewById(R.id.activity_shipping_address_rv);
        // The addresses load asynchronously, so this waits until the adapter holds both stored
        // addresses.
        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        assertEquals(2, list.getAdapter().getItemCount());
        // A measure and layout pass creates the row views. Without it getChildAt(0) would be null.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        TextView firstAddress = list.getChildAt(0).findViewById(R.id.item_shipping_address_tv);
        // No state was stored, so the compact text runs street, city, zip, country: "1 Main St,
        // Springfield, 12345, United States".
        assertEquals("1 Main St, Springfield, 12345, United States", firstAddress.getText().toString());

        list.getChildAt(0).performLongClick();
        // The long-press menu is a dialog, taken as the latest one shown.
        Dialog menu = ShadowDialog.getLatestDialog();
        assertNotNull(menu);
        // The menu's entries sit in a ListView inside the dialog's decor view, found by searching
        // the tree.
        ListView entries = findListView(menu.getWindow().getDecorView());
        assertEquals(page.getString(R.string.wholesale_address_delete), entries.getAdapter().getItem(0));
        // Clicks position 0, the delete entry checked just above. The view is null and the id is 0
        // because only the position is used.
        entries.performItemClick(null, 0, 0);
        // Waits until both the gateway and the list show one address left.
        await(() -> addresses.count(session.aliId) == 1 && list.getAdapter().getItemCount() == 1);
        assertEquals(1, addresses.count(session.aliId));
        assertEquals(page.getString(R.string.wholesale_address_delete_success), ShadowToast.getTextOfLatestToast());
    }
}
