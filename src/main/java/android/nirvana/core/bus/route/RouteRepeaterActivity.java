/*
 * A pass-through Activity. buildSchemaIntent stores a route string under a single extra key.
 * onCreate reads the string back and sends it, with all extras and the launch flags, to the
 * RouteApi from RouteConfig.
 */
package android.nirvana.core.bus.route;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import unnamed.RouteRequest;

/**
 * Forwards the schema passed in the intent to the router and finishes itself.
 */
public class RouteRepeaterActivity extends Activity {
    private static final String SCHEMA_KEY = "schema_key";

    public static Intent buildSchemaIntent(Context context, String schema) {
        Intent intent = new Intent(context, RouteRepeaterActivity.class);
        intent.putExtra(SCHEMA_KEY, schema);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Intent intent = getIntent();
            if (intent == null) {
                return;
            }
            String uri = intent.getStringExtra(SCHEMA_KEY);
            // The whole extras bundle, including the schema key itself, becomes the request's
            // params.
            Bundle bundle = intent.getExtras();
            RouteRequest request = new RouteRequest(this, uri, bundle, 0, null);
            // Copies the flags this Activity was launched with, so they are set on the Intent that
            // buildStartIntent makes for the target.
            request.setFlags(intent.getFlags());
            RouteConfig.getInstance().getRouteApi().jumpPage(request);
        } catch (Exception e) {
        } finally {
            // Runs on every path, including the early return for a null intent and any swallowed
            // exception.
            finish();
        }
    }
}
