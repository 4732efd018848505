/*
 * Shows a subscription offer page fetched from a server in a WebView and sells one of three
 * products through the Play Billing library. onCreate reads the key extra and the night mode,
 * labels the buttons, and posts to get7_subscriber_blurb.php; process_help_callback then fills the
 * page and decides which buttons stay usable. When the stored dummy value is 0, it also checks for
 * existing subscriptions. A purchase button builds a BillingClient, connects, and initiatePurchase
 * launches the flow. onPurchasesUpdated verifies, acknowledges and reports each purchase through
 * set_subscriber_purchase, whose success shows a thank-you dialog that finishes the activity with
 * subscriber=1.
 */
package com.elrotia.chessvis;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import stanford.androidlib.SimpleDialog;
import stanford.androidlib.SimplePreferences;

/**
 * Registers itself as the PurchasesUpdatedListener of every BillingClient it builds, so both the
 * license check and the purchase flow deliver their purchases to onPurchasesUpdated.
 */
public class SubscriberBlurbActivity extends HenryActivity implements PurchasesUpdatedListener
{
    private static final String BILLINGTAG = "Billing";
    /**
     * The one shared-preference file for the url, cookie and dummy keys that this class reads and
     * writes.
     */
    private final String PREFERENCE_FILE = "chessvispref";
    WebView wv;
    /**
     * Set from whether the server's google and deepl texts are non-empty; the click handlers
     * re-enable those buttons only when this is true.
     */
    boolean google_available;
    boolean deepl_available;
    boolean dummy_warning_shown = false;
    /**
     * Set only by show_thank_you; onAlertDialogClose uses it to choose between subscriber=1 and
     * subscriber=0 in the result.
     */
    boolean thank_you_shown = false;
    /**
     * The text most recently chosen by process_help_callback; english_text, google_text and
     * deepl_text hold the three versions from the server reply.
     */
    String display_text;
    String english_text;
    String google_text;
    String deepl_text;
    String email;
    /**
     * Read once in onCreate and never refreshed here, even after update_cookie stores a new value;
     * 0 starts the license check and 1 disables the purchase buttons once the page loads.
     */
    int dummy;
    Button english_button;
    Button google_button;
    Button deepl_button;
    /**
     * onPurchasesUpdated compares SKUs against these same literals, so renaming a product means
     * changing both places.
     */
    String ITEM_SKU_SUBSCRIBE_PERPETUAL = "chessvis_perpetual";
    String ITEM_SKU_SUBSCRIBE_ANNUAL = "chessvis_annual";
    String ITEM_SKU_SUBSCRIBE_MONTH = "chessvis_monthly";
    private Application app;
    /**
     * Replaced by each license check and each purchase click; acknowledge_purchase always uses
     * whichever client was built last.
     */
    private BillingClient billingClient = null;
    /**
     * Taken from the launching intent's "k" extra and passed to Security.verifyPurchase for every
     * purchase.
     */
    String base64Key;
    /**
     * Acknowledgement results are received but not acted on.
     */
    AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener()
    {
        @Override
        public void onAcknowledgePurchaseResponse( BillingResult billingResult )
        {
        }
    };

    String dark_mode_string;
    Boolean is_dark_mode;
    /**
     * The last order reported by set_subscriber_purchase; a time of 0 means nothing has been
     * reported yet in this instance.
     */
    String first_order_id = "";
    long first_order_time = 0;



    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        set_layout_direction();
        setContentView( R.layout.activity_subscriber_blurb );
        Intent i = getIntent();
        base64Key = i.getStringExtra( "k" );
        // Masks uiMode down to its night bits, so only an explicit night setting counts as dark;
        // "not night" and "undefined" both give light.
        if((getResources().getConfiguration().uiMode &
                Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES)
        {
            dark_mode_string = "1";
            is_dark_mode = true;
        }
        else
        {
            dark_mode_string = "0";
            is_dark_mode = false;
        }
        // Read after is_dark_mode is set and before the request, so process_help_callback sees the
        // value when the reply arrives.
        dummy = getSharedPreferenceInt(PREFERENCE_FILE, "dummy", 0);
        // Must run after the night-mode branch, because setup_text unboxes is_dark_mode and a null
        // Boolean would throw.
        setup_text();
        request_subscriber_blurb( "subscriber" );
        if(dummy == 0)
        {
            is_user_already_licensed( this );
        }

    }

    private void setup_text()
    {
        english_button = findButton( R.id.english_button );
        english_button.setTextSize( 20 );
        google_button = findButton( R.id.google_button );
        google_button.setTextSize( 20 );
        deepl_button = findButton( R.id.deepl_button );
        deepl_button.setTextSize( 20 );
        wv = findById( R.id.subscriber_blurb_web );

        // Enables pinch zoom while hiding the on-screen zoom buttons.
        wv.getSettings().setBuiltInZoomControls( true );
        wv.getSettings().setDisplayZoomControls( false );
        // Forcing dark on the page is done only when the WebView build supports it; otherwise the
        // server's own dark styling, requested through the dark parameter, is all the page gets.
        if(is_dark_mode && WebViewFeature.isFeatureSupported( WebViewFeature.FORCE_DARK ))
        {
            WebSettingsCompat.setForceDark( wv.getSettings(), WebSettingsCompat.FORCE_DARK_ON );
        }
        String subscribe_title = get_string_by_name( "subscribe_title" );
        // Placeholder title shown until the server reply replaces the page content.
        wv.loadData( "<html><body><h1><b>" + subscribe_title + "</b></body></hmtl>", "text/html; charset=UTF-8", null );
        Button perpetual_button = findButton( R.id.perpetual_subscriber );
        // Prices in the button labels are fixed literals and are not read from the billing SKU
        // details.
        perpetual_button.setText( get_string_by_name( "subscribe_button_join_at" ) + "\n$59.99 " + get_string_by_name( "subscribe_button_onetime" ) );
        Button annual_button = findButton( R.id.annual_subscriber );
        annual_button.setText( get_string_by_name( "subscribe_button_join_at" ) + "\n$19.99/" + get_string_by_name( "subscribe_button_year" ) );
        Button monthly_button = findButton( R.id.monthly_subscriber );
        monthly_button.setText( get_string_by_name( "subscribe_button_join_at" ) + "\n$2.99/" + get_string_by_name( "subscribe_button_month" ) );
    }

    private void request_subscriber_blurb( String pathStr )
    {
        final Activity ctx = this;
        String url = getSharedPreferenceString( PREFERENCE_FILE, "url" );
        final String cookie = getSharedPreferenceString( PREFERENCE_FILE, "cookie" );
        // The dummy value is re-read from preferences here rather than taken from the field, so it
        // sends whatever update_cookie last stored.
        String dummy = String.valueOf( getSharedPreferenceInt( PREFERENCE_FILE, "dummy", 0 ) );
        String languageString = get_language_to_use();
        // Posts form fields with a 30-second timeout and parses the reply as JSON; success and
        // failure both arrive in process_help_callback.
        Ion.with( ctx )
            .load( url + "get7_subscriber_blurb.php" )
            .setHeader( "Connection", "close" )
            .setTimeout( 30000 )
            .setBodyParameter( "p", pathStr )
            .setBodyParameter( "lang", languageString )
            .setBodyParameter( "dark", dark_mode_string )
            .setBodyParameter( "cook", "3" )
            .setBodyParameter( "cookie", cookie )
            .setBodyParameter( "dummy", dummy )
            .asJsonObject()
            .setCallback( new FutureCallback<JsonObject>()
            {
                @Override
                public void onCompleted( Exception e, JsonObject result )
                {
                    process_help_callback( e, result );
                }
            } );
    }

    private void process_help_callback( Exception e, JsonObject result )
    {
        // On a transport failure, all three purchase buttons are disabled, so no purchase can
        // start without the page having loaded.
        if(e != null)
        {
            Button perpetual_button = findById( R.id.perpetual_subscriber );
            perpetual_button.setEnabled( false );
            Button annual_button = findById( R.id.annual_subscriber );
            annual_button.setEnabled( false );
            Button monthly_button = findById( R.id.monthly_subscriber );
            monthly_button.setEnabled( false );
            show_io_error( e, null, "help" );
            return;
        }
        // A reply carrying an "error" key is treated the same way as a transport failure, but it
        // is passed to show_io_error as the result instead of the exception.
        if(result.has( "error" ))
        {
            Button perpetual_button = findById( R.id.perpetual_subscriber );
            perpetual_button.setEnabled( false );
            Button annual_button = findById( R.id.annual_subscriber );
            annual_button.setEnabled( false );
            Button monthly_button = findById( R.id.monthly_subscriber );
            monthly_button.setEnabled( false );
            show_io_error( null, result, "help" );
            return;
        }
        // Runs before the texts are read, so a first-time cookie and dummy pair is stored even if
        // the display code below fails.
        update_cookie( result );
        // The reply must hold html, google and deepl as strings; an empty string marks that
        // version as unavailable.
        english_text = result.get( "html" ).getAsString();
        google_text = result.get( "google" ).getAsString();
        deepl_text = result.get( "deepl" ).getAsString();
        google_available = !google_text.isEmpty();
        deepl_available = !deepl_text.isEmpty();
        // Prefers deepl, then google, then english, and disables the button of the shown text;
        // unavailable versions have their buttons disabled too, so with only english text all
        // three buttons are off.
        if(deepl_available)
        {
            deepl_button.setEnabled( false );
            display_text = deepl_text;
        }
        else if(google_available)
        {
            deepl_button.setEnabled( false );
            google_button.setEnabled( false );
            display_text = google_text;
        }
        else
        {
            deepl_button.setEnabled( false );
            google_button.setEnabled( false );
            english_button.setEnabled( false );
            display_text = english_text;
        }
        wv.loadData( display_text, "text/html; charset=UTF-8", null );
        // With dummy 1, each purchase button is relabelled with subscribers_not_dummy_user and
        // disabled after the page has loaded.
        if(dummy == 1)
        {
            Button perpetual_button = findById( R.id.perpetual_subscriber );
            perpetual_button.setText( get_string_by_name( "subscribers_not_dummy_user" ) );
            perpetual_button.setEnabled( false );
            Button annual_button = findById( R.id.annual_subscriber );
            annual_button.setText( get_string_by_name( "subscribers_not_dummy_user" ) );
            annual_button.setEnabled( false );
            Button monthly_button = findById( R.id.monthly_subscriber );
            monthly_button.setText( get_string_by_name( "subscribers_not_dummy_user" ) );
            monthly_button.setEnabled( false );
        }
    }

    /**
     * Each handler disables its own button and re-enables the others; english is always re-enabled
     * because english_text is always set, while google and deepl are re-enabled only if their text
     * is non-empty.
     */
    public void english_click( View v )
    {
        english_button.setEnabled( false );
        if(google_available)
        {
            google_button.setEnabled( true );
        }
        if(deepl_available)
        {
            deepl_button.setEnabled( true );
        }
        wv.loadData( english_text, "text/html; charset=UTF-8", null );
    }

    public void google_click( View v )
    {
        google_button.setEnabled( false );
        if(deepl_available)
        {
            deepl_button.setEnabled( true );
        }
        english_button.setEnabled( true );
        wv.loadData( google_text, "text/html; charset=UTF-8", null );
    }

    public void deepl_click( View v )
    {
        deepl_button.setEnabled( false );
        if(google_available)
        {
            google_button.setEnabled( true );
        }
        english_button.setEnabled( true );
        wv.loadData( deepl_text, "text/html; charset=UTF-8", null );
    }

    /**
     * The perpetual product is bought as an in-app item (false), while annual and monthly are
     * subscriptions (true); the flag selects the SKU type in both billing methods.
     */
    public void perpetual_subscriber_click( View v )
    {
        setup_billing_connection( ITEM_SKU_SUBSCRIBE_PERPETUAL, false );
    }

    public void annual_subscriber_click( View v )
    {
        setup_billing_connection( ITEM_SKU_SUBSCRIBE_ANNUAL, true );
    }

    public void monthly_subscriber_click( View v )
    {
        setup_billing_connection( ITEM_SKU_SUBSCRIBE_MONTH, true );
    }

    private void is_user_already_licensed( Context ctx )
    {
        // The client gets this activity as its purchase listener, so any purchase update during
        // the check also reaches onPurchasesUpdated.
        billingClient = BillingClient.newBuilder( ctx )
            .enablePendingPurchases()
            .setListener( this )
            .build();
        billingClient.startConnection( new BillingClientStateListener()
        {
            @Override
            public void onBillingSetupFinished( BillingResult billingResult )
            {
                // Reads the client's current subscription purchases synchronously; the setup
                // result is not checked first.
                final Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases( BillingClient.SkuType.SUBS );

                billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.SUBS, (billingResult1, list) ->
                {
                    // Only when the history query returns code 0 is the list from queryPurchases
                    // examined; requireNonNull throws if that list is null.
                    if(billingResult1.getResponseCode() == 0)
                    {
                        List<?> lst = purchasesResult.getPurchasesList();
                        Objects.requireNonNull( lst );
                        if(!lst.isEmpty())
                        {
                            // Reports an existing subscription with time 1, state 0, duration "l"
                            // and an empty token; because the time is not 0, a repeat of this
                            // exact report is dropped by set_subscriber_purchase.
                            set_subscriber_purchase( "already licensed", 1, 0, "l", "" );
                        }
                    }
                });
            }

            @Override
            public void onBillingServiceDisconnected()
            {
            }
        } );
    }

    private void setup_billing_connection( String subscription_sku, boolean is_subscription )
    {
        // A fresh client for each click, again with this activity as its purchase listener.
        billingClient = BillingClient.newBuilder( this )
            .enablePendingPurchases()
            .setListener( this )
            .build();
        billingClient.startConnection( new BillingClientStateListener()
        {
            @Override
            public void onBillingSetupFinished( BillingResult billingResult )
            {
                // If setup does not succeed, nothing further happens and no message is shown.
                if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                {
                    List<String> skuList = new ArrayList<>();
                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                    if(is_subscription)
                    {
                        skuList.add( ITEM_SKU_SUBSCRIBE_ANNUAL );
                        skuList.add( ITEM_SKU_SUBSCRIBE_MONTH );
                        params.setSkusList( skuList ).setType( BillingClient.SkuType.SUBS );
                    }
                    else
                    {
                        skuList.add( ITEM_SKU_SUBSCRIBE_PERPETUAL );
                        params.setSkusList( skuList ).setType( BillingClient.SkuType.INAPP );
                    }
                    // This query covers both subscription SKUs or the perpetual one, and its reply
                    // is ignored; initiatePurchase runs its own query for the single chosen SKU.
                    billingClient.querySkuDetailsAsync( params.build(), new SkuDetailsResponseListener()
                    {
                        @Override
                        public void onSkuDetailsResponse( BillingResult billingResult, List<SkuDetails> skuDetailsList )
                        {
                        }
                    } );
                    initiatePurchase( subscription_sku, is_subscription );
                }
            }

            @Override
            public void onBillingServiceDisconnected()
            {
            }
        } );
    }

    /**
     * Saves the cookie and dummy pair only while no cookie is stored yet (the stored value equals
     * "") and the reply carries both keys; later replies never overwrite it.
     */
    @Override
    void update_cookie( JsonObject result )
    {
        String cookie = getSharedPreferenceString( PREFERENCE_FILE, "cookie" );
        if(cookie.equals( "" ))
        {
            if(result.has( "cookie" ) && result.has( "dummy" ))
            {
                cookie = result.get( "cookie" ).getAsString();
                int dummy = result.get( "dummy" ).getAsInt();
                SimplePreferences.with( this ).setShared( PREFERENCE_FILE, "cookie", cookie );
                SimplePreferences.with( this ).setShared( PREFERENCE_FILE, "dummy", dummy );
            }
        }
    }

    /**
     * Finishes with RESULT_OK in both cases; the subscriber extra is 1 only after the thank-you
     * dialog has been shown.
     */
    @Override
    public void onAlertDialogClose( AlertDialog dialog )
    {
        if(thank_you_shown)
        {
            Intent data = new Intent();
            data.putExtra( "subscriber", 1 );
            setResult( RESULT_OK, data );
            finish();
            return;
        }
        Intent data = new Intent();
        data.putExtra( "subscriber", 0 );
        setResult( RESULT_OK, data );
        finish();
    }

    /**
     * Closing without buying also reports RESULT_OK, with subscriber set to 0.
     */
    public void done_click( View v )
    {
        Intent data = new Intent();
        setResult( RESULT_OK, data );
        data.putExtra( "subscriber", 0 );
        finish();
    }

    /**
     * Acknowledges by purchase token through the most recently built client.
     */
    public void acknowledge_purchase( Purchase purchase )
    {
        AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken( purchase.getPurchaseToken() )
            .build();
        billingClient.acknowledgePurchase( acknowledgePurchaseParams, acknowledgePurchaseResponseListener );
    }

    @Override
    public void onPurchasesUpdated( BillingResult billingResult, @Nullable List<Purchase> purchases )
    {
        // Any non-OK result, including a user cancel, returns silently without a message.
        if(billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK)
        {
            return;
        }
        for(Purchase purchase : purchases)
        {
            // A failed signature shows a message and stops the loop, so later purchases in the
            // same list are neither acknowledged nor reported.
            if(!verifyValidSignature( purchase.getOriginalJson(), purchase.getSignature() ))
            {
                show_error_message( "Purchase Signature is bad" );
                return;
            }
            // Acknowledges before the purchase state is looked at; the state is only forwarded to
            // the server.
            acknowledge_purchase( purchase );
            String orderId = purchase.getOrderId();
            long time = purchase.getPurchaseTime();
            int state = purchase.getPurchaseState();
            String packageName = purchase.getPackageName();
            ArrayList<String> skus = purchase.getSkus();
            String sku = "";
            // Stops at the first known product ID; if none matches, sku is left as the last entry,
            // or "" for an empty list. For example, ["x","chessvis_annual"] gives
            // "chessvis_annual" and duration "a".
            for(int i = 0; i < skus.size(); ++i)
            {
                sku = skus.get( i );
                if(sku.equals( "chessvis_perpetual" ) || sku.equals( "chessvis_monthly" ) || sku.equals( "chessvis_annual" ))
                {
                    break;
                }
            }
            String purchase_json = purchase.getOriginalJson();
            String purchase_token = purchase.getPurchaseToken();
            boolean is_autoRenewing = purchase.isAutoRenewing();
            boolean is_acknowledged = purchase.isAcknowledged();
            // The server receives p, m or a for the known products and u for anything else; the
            // license check uses l.
            String duration;
            if(sku.equals( "chessvis_perpetual" ))
            {
                duration = "p";
            }
            else if(sku.equals( "chessvis_monthly" ))
            {
                duration = "m";
            }
            else if(sku.equals( "chessvis_annual" ))
            {
                duration = "a";
            }
            else
            {
                duration = "u";
            }
            set_subscriber_purchase( orderId, time, state, duration, purchase_token );
        }
    }



    private void initiatePurchase( String itemSKU, boolean is_subscription )
    {
        List<String> skuList = new ArrayList<>();
        skuList.add( itemSKU );
        BillingResult billingResult;
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        if(is_subscription)
        {
            params.setSkusList( skuList ).setType( BillingClient.SkuType.SUBS );
            // Checks the SUBSCRIPTIONS feature for subscriptions and the IN_APP_ITEMS_ON_VR
            // feature for the in-app item; any non-OK answer leads to the "unknown problem"
            // dialog.
            billingResult = billingClient.isFeatureSupported( BillingClient.FeatureType.SUBSCRIPTIONS );
        }
        else
        {
            params.setSkusList( skuList ).setType( BillingClient.SkuType.INAPP );
            billingResult = billingClient.isFeatureSupported( BillingClient.FeatureType.IN_APP_ITEMS_ON_VR );
        }
        if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
        {
            billingClient.querySkuDetailsAsync( params.build(), new SkuDetailsResponseListener()
            {
                @Override
                public void onSkuDetailsResponse( BillingResult billingResult, List<SkuDetails> skuDetailsList )
                {
                    if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                    {
                        // Only the first returned SkuDetails is used, since the query names a
                        // single SKU.
                        if(skuDetailsList != null
                            && skuDetailsList.size() > 0)
                        {
                            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                .setSkuDetails( skuDetailsList.get( 0 ) )
                                .build();
                            int response_code = billingClient.launchBillingFlow( SubscriberBlurbActivity.this, flowParams )
                                .getResponseCode();
                            // Shows the launch response code as a short toast.
                            Toast.makeText( getApplicationContext(), "BillingFlow rc=" + Integer.toString(response_code), Toast.LENGTH_SHORT ).show();
                        }
                        else
                        {
                            // An OK reply with no details means the SKU was not found; the user
                            // gets both a dialog and a toast.
                            show_error_message( "Problem Contacting Google Billing - Item Not Found" );
                            Toast.makeText( getApplicationContext(), "Item not Found", Toast.LENGTH_SHORT )
                                .show();
                        }
                    }
                    else
                    {
                        show_error_message( " Error " + billingResult.getDebugMessage() );
                        Toast.makeText( getApplicationContext(), " Error " + billingResult.getDebugMessage(), Toast.LENGTH_SHORT ).show();
                    }
                }
            } );
        }
        else
        {
            show_error_message( "Problem Contacting Google Billing - unknown problem" );
        }
    }

    private boolean verifyValidSignature( String signedData, String signature )
    {
        try
        {
            // Returns whatever Security.verifyPurchase decides; an IOException counts as a bad
            // signature.
            return Security.verifyPurchase( base64Key, signedData, signature );
        }
        catch(IOException e)
        {
            return false;
        }
    }

    private void set_subscriber_purchase( String first_order_id, long first_order_time, int purchase_state, String duration, String purchase_token )
    {
        final Activity ctx = this;
        String url = getSharedPreferenceString( PREFERENCE_FILE, "url" );
        final String cookie = getSharedPreferenceString( PREFERENCE_FILE, "cookie" );
        String dummy = String.valueOf( getSharedPreferenceInt( PREFERENCE_FILE, "dummy", 0 ) );
        // Drops a report whose order ID and time match the last one sent. For example, two license
        // checks both passing ("already licensed", 1) send only once. A time of 0 is never treated
        // as a duplicate.
        if(this.first_order_time != 0 && this.first_order_time == first_order_time &&
            first_order_id.equals( this.first_order_id ))
        {
            return;
        }
        // The fields are recorded before the request finishes, so a failed request still blocks
        // resending the same order from this instance.
        this.first_order_time = first_order_time;
        this.first_order_id = first_order_id;
        // Gives the plain decimal form of the millisecond time, e.g. 1 becomes "1".
        String order_time = BigInteger.valueOf( first_order_time ).toString();
        Ion.with( ctx )
            .load( url + "set61_subscriber.php" )
            .setHeader( "Connection", "close" )
            .setTimeout( 30000 )
            .setBodyParameter( "o", first_order_id )
            .setBodyParameter( "dur", duration )
            .setBodyParameter( "t", order_time )
            .setBodyParameter( "r", purchase_token )
            .setBodyParameter( "cook", "3" )
            .setBodyParameter( "cookie", cookie )
            .setBodyParameter( "dummy", dummy )
            .asJsonObject()
            .setCallback( new FutureCallback<JsonObject>()
            {
                @Override
                public void onCompleted( Exception e, JsonObject result )
                {
                    process_set_subscriber_callback( e, result );
                }
            } );
    }

    /**
     * Both failure kinds go to show_io_error tagged "subscriber"; only a clean reply shows the
     * thank-you dialog.
     */
    private void process_set_subscriber_callback( Exception e, JsonObject result )
    {
        if(e != null)
        {
            show_io_error( e, null, "subscriber" );
            return;
        }
        if(result.has( "error" ))
        {
            show_io_error( null, result, "subscriber" );
            return;
        }
        show_thank_you();
    }

    private void show_thank_you()
    {
        // Set before the dialog is shown, so onAlertDialogClose sees it when the user dismisses
        // it.
        thank_you_shown = true;
        String message = get_string_by_name( "thank_you_subscriber" );
        SimpleDialog.with( this )
            .showAlertDialog( message );
    }

    /**
     * Builds a dialog that cannot be cancelled, with one server_no button that just dismisses it.
     */
    public void show_error_message( String message )
    {
        AlertDialog.Builder builder =
            new AlertDialog.Builder( this );
        builder.setTitle( "test" );
        builder.setCancelable( false );
        builder.setMessage( message );
        builder.setNegativeButton( get_string_by_name( "server_no" ), new
            DialogInterface.OnClickListener()
            {
                public void onClick( DialogInterface dialog, int which )
                {
                    dialog.dismiss();
                }
            } );
        final AlertDialog alertDialog = builder.create();
        // Showing it through runOnUiThread lets billing callbacks call this from any thread; on
        // the UI thread it shows at once.
        runOnUiThread( new Runnable()
        {
            public void run()
            {
                alertDialog.show();
            }
        } );
    }



}
