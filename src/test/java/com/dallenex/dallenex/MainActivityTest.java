/*
 * Robolectric tests that drive MainActivity through its start, its WebView client, the JavaScript
 * bridge registered as "mobilapp" and its billing flow, checking what the page is sent and what
 * lands in the default SharedPreferences. setUp starts a fresh SiteBackend for each test and
 * tearDown stops it, so requests for the site's host reach a local server whose recorded payments
 * the tests read back. Main-looper time moves only when ilerle advances it. bekle waits for
 * answers that come back from background threads. A purchase is paid only when satin_al or a test
 * calls BillingClient.completeLastFlow, whose listener call is synchronous.
 */
package com.dallenex.dallenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetailsParams;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.SiteBackend;

/**
 * Registering the shadow here makes every WebView in these tests record its postUrl calls.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.PostKaydedenWebView.class)
public class MainActivityTest {

    /** Robolectric's WebView does not record postUrl: this one does ("url?body"). */
    @Implements(WebView.class)
    public static class PostKaydedenWebView extends ShadowWebView {
        /**
         * Holds the posts in call order, so the start test expects exactly one entry and
         * Web_Tarayici_Baslat adds a second, identical one.
         */
        final List<String> postlar = new ArrayList<>();

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            postlar.add(url + "?" + new String(postData));
        }
    }

    /**
     * Tests wait for the page to be sent this after a purchase, and with the site stopped it must
     * not appear.
     */
    private static final String ODEME_TAMAMLANDI = "javascript:odeme_tamamlandi()";
    /**
     * The activity uses the same application, so ayarlar() reads the very preferences the activity
     * writes.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private SiteBackend site;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // A fixed ANDROID_ID lets posts and the server's payment records be matched against
        // "a1b2c3".
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        // A new server for each test; its constructor also installs the https redirection, which
        // happens only once per JVM.
        site = new SiteBackend();
    }

    @After
    public void tearDown() {
        site.stop();
    }

    private MainActivity baslat(Intent intent) {
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ilerle(200); // the push token comes 200 ms after start
        return activity;
    }

    /**
     * Runs every main-looper task that falls due within the next ms milliseconds; ilerle(0) runs
     * only the tasks already due.
     */
    private void ilerle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper until the site's answers (AsyncTask on real threads) have made it true. */
    private void bekle(BooleanSupplier kosul) throws InterruptedException {
        // Polls up to 100 times with 50 ms sleeps, about 5 seconds in all; the looper is idled
        // before each check so that results posted back from worker threads have run.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (kosul.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out");
    }

    private PostKaydedenWebView web() {
        // Shadow.extract gives a PostKaydedenWebView because @Config installs that shadow for
        // WebView.
        return Shadow.extract(activity.web_tarayici);
    }

    private JavascriptKopru kopru() {
        // The object the activity registered under "mobilapp"; tests call its methods directly, as
        // the page's script would.
        return (JavascriptKopru) web().getJavascriptInterface("mobilapp");
    }

    private SharedPreferences ayarlar() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    private Purchase satin_al(String sku) {
        // Waits 3000 ms first so that the once-in-3-seconds limit checked below cannot swallow
        // this flow; ilerle(0) then runs the launch, and completeLastFlow pays it and calls the
        // activity's listener.
        ilerle(3000);
        kopru().Paket_Sat("kullanici_1", sku);
        ilerle(0);
        Purchase purchase = BillingClient.completeLastFlow();
        ilerle(100); // webe_kaydet runs 100 ms later
        return purchase;
    }

    @Test
    public void start_opens_the_web_app_with_the_push_token() {
        baslat(null);
        // The loading image must be showing as soon as start-up is done.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.image_loading).getVisibility());
        assertTrue(kopru() != null);
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        assertEquals(1, web().postlar.size());
        String post = web().postlar.get(0);
        // The token is made once per run, so the value read here equals the one the activity
        // posted; dil depends on the device locale, so only the prefix and the "&ver=11" suffix
        // are fixed.
        assertTrue(post, post.startsWith("https://app-backend.example/oturum/Android_Girisi?firebase_id=" + token + "&android_id=a1b2c3&dil="));
        assertTrue(post, post.endsWith("&ver=11"));
    }

    @Test
    public void back_key_goes_to_the_page() {
        baslat(null).onBackPressed();
        assertEquals("javascript:geri()", web().getLastLoadedUrl());
    }

    @Test
    public void navigation_logout_loading_image_and_notification_action() {
        baslat(new Intent(context, MainActivity.class).putExtra("islem", "sohbet'a\\b%27\n"));
        WebView view = activity.web_tarayici;
        WebViewClient client = web().getWebViewClient();
        // The logout URL is intercepted (true), while other site pages stay in the WebView
        // (false).
        assertTrue(client.shouldOverrideUrlLoading(view, "https://app-backend.example/oturum/cikis_yap"));
        assertFalse(client.shouldOverrideUrlLoading(view, "https://app-backend.example/anasayfa"));

        client.onPageFinished(view, "https://app-backend.example/anasayfa");
        assertEquals(View.GONE, activity.image_loading.getVisibility());
        assertEquals("javascript:bildirim_islem('sohbet\\'a\\\\b%2527\\n')", web().getLastLoadedUrl());
        client.onPageStarted(view, "https://app-backend.example/profil", null);
        assertEquals(View.VISIBLE, activity.image_loading.getVisibility());
        // The profile page is loaded by hand so that the last loaded URL has a known value that a
        // second bildirim_islem call would overwrite.
        view.loadUrl("https://app-backend.example/profil");
        client.onPageFinished(view, "https://app-backend.example/profil");
        assertEquals("https://app-backend.example/profil", web().getLastLoadedUrl()); // only the first page asks

        baslat(null);
        web().getWebViewClient().onPageFinished(activity.web_tarayici, "https://app-backend.example/anasayfa");
        // With no "islem" extra, the first finished page gets '-'.
        assertEquals("javascript:bildirim_islem('-')", web().getLastLoadedUrl());
    }

    @Test
    public void no_connection_opens_the_internet_problem_screen() {
        baslat(null);
        web().getWebViewClient().onReceivedError(activity.web_tarayici, WebViewClient.ERROR_HOST_LOOKUP, "yok", "https://app-backend.example/");
        // On a host-lookup error the page's content is replaced with an empty-body document before
        // the problem screen opens.
        assertTrue(web().getLastLoadData().data.contains("<body></body>"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(InternetSorunuActivity.class.getName(), intent.getComponent().getClassName());
        InternetSorunuActivity sorun = Robolectric.buildActivity(InternetSorunuActivity.class, intent).setup().get();
        // The message is the first child of the content root, so the screen is built in code
        // around a single TextView.
        TextView mesaj = (TextView) ((ViewGroup) sorun.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(sorun.getString(R.string.internet_sorunu), mesaj.getText().toString());
    }

    @Test
    public void bridge_opens_apps_and_sites_restarts_and_copies() {
        baslat(null);
        // The app's own package restarts MainActivity, while com.baska.uygulama goes to its market
        // details page.
        kopru().Yeni_Pencere("com.dallenex.dallenex");
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        kopru().Yeni_Pencere("com.baska.uygulama");
        assertEquals(Uri.parse("market://details?id=com.baska.uygulama"), shadowOf(activity).getNextStartedActivity().getData());

        kopru().Web_Tarayici_Baslat();
        // ilerle(0) lets any work the bridge posted to the main looper run before the posts are
        // counted.
        ilerle(0);
        assertEquals(2, web().postlar.size());
        assertEquals(web().postlar.get(0), web().postlar.get(1));

        kopru().Web_Sitesine_Git("https://example.org/sayfa");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://example.org/sayfa"), intent.getData());

        kopru().Txt_Kopyala("kopyalanan metin");
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("kopyalanan metin", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void buying_starts_the_flow_for_a_loaded_product_once_in_3_seconds() {
        baslat(null);
        ilerle(3000);
        kopru().Paket_Sat("kullanici_7", "com.dallenex.monthly_2");
        ilerle(0);
        BillingFlowParams flow = BillingClient.getLastFlow();
        assertEquals("kullanici_7", flow.getObfuscatedAccountId());
        assertEquals("com.dallenex.monthly_2", flow.getSkuDetails().getSku());

        // A second call right after the first starts no flow, even when the clock then moves on
        // 3000 ms; the third call, an SKU that is not a loaded product, starts none either.
        kopru().Paket_Sat("kullanici_7", "com.dallenex.weekly_1");
        ilerle(3000);
        assertSame(flow, BillingClient.getLastFlow());
        kopru().Paket_Sat("kullanici_7", "com.dallenex.bilinmeyen");
        ilerle(0);
        assertSame(flow, BillingClient.getLastFlow());
    }

    @Test
    public void a_completed_purchase_is_stored_sent_and_consumed() throws Exception {
        baslat(null);
        Purchase purchase = satin_al("com.dallenex.weekly_2");
        // Stored as record 1 because the preferences are empty at the start of the test.
        assertEquals("com.dallenex.weekly_2", ayarlar().getString("pay_sku_1", null));
        assertEquals(purchase.getOrderId(), ayarlar().getString("pay_orderid_1", null));
        assertEquals(purchase.getPurchaseToken(), ayarlar().getString("pay_token_1", null));
        assertTrue(ayarlar().getBoolean("pay_consume_1", false));
        // The server's record, read after the completion URL arrives, carries the order id and the
        // fixed ANDROID_ID.
        bekle(() -> ODEME_TAMAMLANDI.equals(web().getLastLoadedUrl()));
        assertEquals(purchase.getOrderId(), site.payment(purchase.getPurchaseToken()).get("order_id"));
        assertEquals("a1b2c3", site.payment(purchase.getPurchaseToken()).get("android_id"));
    }

    @Test
    public void with_the_site_unreachable_the_purchase_waits() throws Exception {
        // The server is stopped before start-up, so every send fails.
        site.stop();
        baslat(null);
        Purchase purchase = satin_al("com.dallenex.weekly_3");
        assertEquals(purchase.getPurchaseToken(), ayarlar().getString("pay_token_1", null));
        // Real time lets the background send fail before ilerle(0) delivers its result to the main
        // looper.
        Thread.sleep(1000);
        ilerle(0);
        assertNotEquals(ODEME_TAMAMLANDI, web().getLastLoadedUrl());
        // The default true makes this pass only if pay_state_1 exists and is false.
        assertFalse(ayarlar().getBoolean("pay_state_1", true));
    }

    @Test
    public void a_stored_payment_is_confirmed_by_the_5_second_check() throws Exception {
        baslat(null);
        satin_al("com.dallenex.monthly_1");
        bekle(() -> ODEME_TAMAMLANDI.equals(web().getLastLoadedUrl()));
        // A completed send does not yet set pay_state_1; only the check that runs after 5000 ms,
        // answered by check_pay, turns it true.
        assertFalse(ayarlar().getBoolean("pay_state_1", true));
        ilerle(5000);
        bekle(() -> ayarlar().getBoolean("pay_state_1", false));
    }

    @Test
    public void restore_stores_and_sends_the_history_once() throws Exception {
        baslat(null);
        String token = satin_al("com.dallenex.monthly_add").getPurchaseToken();
        bekle(() -> ODEME_TAMAMLANDI.equals(web().getLastLoadedUrl()));
        // Clearing the preferences empties the stored records, while the store's purchase history
        // still holds the token.
        ayarlar().edit().clear().commit(); // as after a reinstall

        kopru().Paketleri_Geri_Yukle();
        ilerle(100);
        // The server stores payments by token, so the resent history replaces the earlier record,
        // and its order_id shows that the restore path sent it.
        bekle(() -> "GPA.RESTORE-OLD-PAYMENTS".equals(site.payment(token).get("order_id")));
        int kayitlar = ayarlar().getInt("last_pay_id", 0);
        kopru().Paketleri_Geri_Yukle();
        ilerle(100);
        // last_pay_id must not grow, because each history token is already stored and i_Fonksiyon
        // skips a token it finds.
        assertEquals(kayitlar, ayarlar().getInt("last_pay_id", 0));
    }

    @Test
    public void billing_set_up_consumes_a_stored_unconsumed_payment() {
        // the store owns a purchase that the app stored but had not consumed when it stopped
        final BillingClient store = BillingClient.newBuilder(context).setListener((result, purchases) -> { }).build();
        store.startConnection(new BillingClientStateListener() {
            public void onBillingSetupFinished(BillingResult billingResult) { }
            public void onBillingServiceDisconnected() { }
        });
        store.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setSkusList(Collections.singletonList("com.dallenex.weekly_add"))
                .setType(BillingClient.SkuType.INAPP).build(),
                (result, details) -> store.launchBillingFlow(null, BillingFlowParams.newBuilder().setSkuDetails(details.get(0)).build()));
        // lastClient is store here, whose listener does nothing, so the purchase stays owned and
        // the activity sees none of it.
        Purchase purchase = BillingClient.completeLastFlow();
        // Writes record 1 with no pay_consume_1 key, as left when a stop came before consumption.
        i_Fonksiyon.satin_alinanlari_hafizada_sakla(purchase.getSku(), purchase.getOrderId(), purchase.getPurchaseToken(), "a1b2c3", context);
        assertFalse(ayarlar().getBoolean("pay_consume_1", false));

        baslat(null);
        // By the end of start-up, billing set-up has consumed the stored purchase.
        assertTrue(ayarlar().getBoolean("pay_consume_1", false));
    }
}
