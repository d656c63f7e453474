/*
 * Exercises the two country chooser routes against a local gateway seeded with three countries.
 * The looper is paused, so posted work runs only when the test idles it. Each test registers the
 * i18n route provider and jumps from a plain activity to a country-select URL. It checks which
 * chooser activity the intent names, starts that activity from the same intent, waits for its
 * dialog list to load, taps the row at position 2 and reads the activity's result. waitForList is
 * the shared polling step, and on timeout it raises an error that includes the dialog's error
 * text.
 */
package com.alibaba.intl.android.i18n.country;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.nirvana.core.bus.route.RouteConfig;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.intl.android.i18n.country.activity.CountryChooserActivity;
import com.alibaba.intl.android.i18n.country.activity.CountryChooserActivityV2;
import com.alibaba.intl.android.mtop.MtopClient;
import com.alibaba.intl.android.mtop.MtopRuntime;
import com.alibaba.intl.android.routes.AliSourcingI18NRouteProvider;
import com.galnetra.android.app.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;

import java.net.HttpURLConnection;
import java.net.URL;

import stubs.gateway.DivisionApi;
import stubs.gateway.GatewayServer;

/** J087: the "countrySelect" route (and its V2, which also returns the flag) lists the gateway's countries and returns the one tapped. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class CountryChooserRouteTest {
    /**
     * Started on a free port for each test and stopped in tearDown.
     */
    private GatewayServer gateway;

    @Before
    public void setUp() throws Exception {
        // The application context is set first, before the gateway and the mtop client are built.
        SourcingBase.getInstance().setApplicationContext(RuntimeEnvironment.getApplication());
        gateway = GatewayServer.withAllApis().start(0);
        DivisionApi divisions = gateway.api(DivisionApi.NAME);
        // Countries are added as US, DE, BR, deliberately out of name order, so the list's sorting
        // can be seen.
        divisions.addCountry("US", "United States", "1", "USD");
        divisions.addCountry("DE", "Germany", "49", "EUR");
        divisions.addCountry("BR", "Brazil", "55", "BRL");
        MtopRuntime runtime = new MtopRuntime();
        // onlineDomain must point at the local gateway before MtopClient.init, so the chooser's
        // lookups reach the seeded countries.
        runtime.onlineDomain = gateway.getHost();
        MtopClient.init(RuntimeEnvironment.getApplication(), runtime);
    }

    @After
    public void tearDown() {
        gateway.stop();
    }

    @Test
    public void routeListsCountriesSortedAndReturnsTheTappedOne() throws Exception {
        // The route provider is registered before jumpPage so the countrySelect URL can be matched
        // to an activity.
        AliSourcingI18NRouteProvider.registerRouteProvider(RouteConfig.getInstance());
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        RouteConfig.getInstance().getRouter().jumpPage(from, "enalibaba://countrySelect?selectedCountryCode=US");
        // Robolectric records the start instead of launching it. The chooser is then built from
        // this same intent, so it receives selectedCountryCode=US.
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(CountryChooserActivity.class.getName(), started.getComponent().getClassName());

        ActivityController<CountryChooserActivity> controller =
                Robolectric.buildActivity(CountryChooserActivity.class, started).setup();
        CountryChooserActivity chooser = controller.get();
        RecyclerView list = waitForList(chooser);

        // a header row (the location entry) comes before the countries, listed by name
        assertEquals(4, list.getAdapter().getItemCount());
        // Position 2 is Germany. The header sits at 0, then the sorted names follow: Brazil at 1,
        // Germany at 2, United States at 3.
        View germany = list.getLayoutManager().findViewByPosition(2);
        assertEquals("Germany", ((TextView) germany.findViewById(R.id.id_tv_bottom_chooser_title)).getText().toString());
        germany.performClick();
        // With the looper paused, idle() runs whatever the click posted before the result is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(chooser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        Intent result = shadowOf(chooser).getResultIntent();
        // The result carries the tapped country's code and name as the extras "code" and "name".
        assertEquals("DE", result.getStringExtra("code"));
        assertEquals("Germany", result.getStringExtra("name"));
    }

    @Test
    public void v2RouteReturnsTheTappedCountryWithItsFlagFromTheGateway() throws Exception {
        AliSourcingI18NRouteProvider.registerRouteProvider(RouteConfig.getInstance());
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        RouteConfig.getInstance().getRouter().jumpPage(from, "enalibaba://country_select_v2?selectedCountryCode=US");
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(CountryChooserActivityV2.class.getName(), started.getComponent().getClassName());

        CountryChooserActivityV2 chooser = Robolectric.buildActivity(CountryChooserActivityV2.class, started).setup().get();
        // The V2 chooser uses the same list and order, so row 2 is again Germany.
        waitForList(chooser).getLayoutManager().findViewByPosition(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        Intent result = shadowOf(chooser).getResultIntent();
        assertEquals("DE", result.getStringExtra("code"));
        // The "icon" extra must be a URL that can be opened: it is expected to answer HTTP 200
        // with image/png.
        HttpURLConnection flag = (HttpURLConnection) new URL(result.getStringExtra("icon")).openConnection();
        assertEquals(200, flag.getResponseCode());
        assertEquals("image/png", flag.getContentType());
    }

    /**
     * Polls up to 400 times at 50 ms, about 20 s, and idles the main looper each round because of
     * PAUSED mode. The list counts as loaded once it has more than one item, that is, more than
     * the header row. It is then measured and laid out at 1080x1920 so findViewByPosition can find
     * row views.
     */
    private static RecyclerView waitForList(FragmentActivity chooser) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // The chooser shows its list inside a DialogFragment tagged "country", so the list is
            // looked up in that dialog, not in the activity.
            androidx.fragment.app.DialogFragment dialog = (androidx.fragment.app.DialogFragment) chooser.getSupportFragmentManager().findFragmentByTag("country");
            if (dialog != null && dialog.getDialog() != null) {
                RecyclerView list = dialog.getDialog().findViewById(R.id.id_list_bottom_chooser);
                if (list != null && list.getAdapter() != null && list.getAdapter().getItemCount() > 1) {
                    list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
                    list.layout(0, 0, 1080, 1920);
                    return list;
                }
            }
            Thread.sleep(50);
        }
        // On timeout the dialog's error title, if there is one, goes into the failure message to
        // show why the list did not load.
        androidx.fragment.app.DialogFragment dialog = (androidx.fragment.app.DialogFragment) chooser.getSupportFragmentManager().findFragmentByTag("country");
        TextView error = dialog == null || dialog.getDialog() == null ? null : dialog.getDialog().findViewById(R.id.bottom_chooser_error_title);
        throw new AssertionError("the country list did not load: " + (error == null ? "no dialog" : error.getText()));
    }
}
