/*
 * Hosts the web app in a WebView with a JavaScript bridge named mobilapp, and runs Google Play
 * Billing purchases for it. At startup it fetches a Firebase messaging token, posts device data to
 * the backend to open a session, and then starts a poller that repeats every five seconds.
 * Purchases are read from default SharedPreferences as numbered slots 1..last_pay_id, with keys
 * pay_token_, pay_sku_, pay_orderid_, pay_state_ and pay_consume_. Reporting, consuming, restoring
 * and polling all walk these slots, and WS_Istek replies set their flags.
 */
package com.dallenex.dallenex;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class MainActivity extends AppCompatActivity implements PurchasesUpdatedListener {

    //degiskenler
    WebView web_tarayici;
    /**
     * Firebase messaging token. It stays null until fb_id_getir succeeds, and web_tarayici_baslat
     * encodes it into the session post.
     */
    private String fb_id=null;
    /**
     * Settings.Secure ANDROID_ID, read in onCreate. It is sent with the session post and with
     * purchase reports, and passed along when purchases are stored.
     */
    private String android_id="";
    /**
     * Created while the activity is constructed on the main thread, so the no-argument Handler
     * binds to the main looper. The JavaScript bridge posts here to leave the WebView's background
     * thread.
     */
    public final Handler Aktaricim = new Handler();
    /**
     * Loading indicator: shown when a page starts or fails, hidden when a page finishes.
     */
    ImageView image_loading;
    /**
     * elapsedRealtime in milliseconds of the last purchase click that paket_sat accepted. Starting
     * at 0 lets the first click through.
     */
    private long fazla_tiklama_engelleme_sayac=0;
    /**
     * Default preferences holding the purchase slots; every method here reads the same store.
     */
    SharedPreferences ayar_yonetici;
    /**
     * One shared editor. Each change made through it is followed by commit, which writes
     * synchronously.
     */
    SharedPreferences.Editor ayar_yonetici_editoru;

    //odeme
    private List<String> paket_listesi = new ArrayList<>();
    /**
     * Product details returned by urunleri_yukle. Until that query succeeds the list is empty and
     * paket_sat finds nothing to sell.
     */
    private List<SkuDetails> paket_detay_listesi = new ArrayList<>();
    /**
     * True after a successful billing setup and false after a disconnect. Only
     * paketleri_geri_yukle checks it, before querying purchase history.
     */
    private boolean odeme_client_durum;
    private BillingClient odeme_client;

    //diger
    String islem_calistir="";
    /**
     * "--" marks that the launch intent's islem extra has not been read yet. onPageFinished
     * replaces it, so only the first finished page forwards it.
     */
    private String acilistaki_islem = "--";

    /**
     * Order matters: the bridge is registered before any page loads, and no page loads until
     * fb_id_getir obtains a token and calls web_tarayici_baslat.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        //ayar yoneticisini aciyoruz
        ayar_yonetici = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        ayar_yonetici_editoru = ayar_yonetici.edit();

        //tablari basliyoruz
        web_tarayici = findViewById(R.id.web_tarayici); web_tarayici.addJavascriptInterface(new JavascriptKopru(this), "mobilapp");
        image_loading = findViewById(R.id.image_loading);

        //web browser ayarlari yapiyoruz
        web_tarayici.getSettings().setJavaScriptEnabled(true);
        // Zoom support is switched off by setSupportZoom(false). Wide viewport and overview mode
        // fit the page to the screen width, and setInitialScale fixes the starting zoom.
        web_tarayici.getSettings().setBuiltInZoomControls(true);
        web_tarayici.getSettings().setDisplayZoomControls(false);
        web_tarayici.getSettings().setSupportZoom(false);
        web_tarayici.getSettings().setUseWideViewPort(true);
        web_tarayici.getSettings().setLoadWithOverviewMode(true);
        web_tarayici.setInitialScale(63);
        web_tarayici.setWebChromeClient(new WebChromeClient() { } );
        // The custom client handles the logout URL, the loading image, the launch action and load
        // errors.
        web_tarayici.setWebViewClient(new OzelWebViewClient());
        // From API 21, third-party cookies must be allowed explicitly for each WebView.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {CookieManager.getInstance().setAcceptThirdPartyCookies(web_tarayici, true);}

        //paketler listesini olusturuyoruz
        paket_listesi.add("com.dallenex.weekly_1");
        // One-time product ids, queried as INAPP. Each is consumed after purchase so it can be
        // bought again.
        paket_listesi.add("com.dallenex.weekly_2");
        paket_listesi.add("com.dallenex.weekly_3");
        paket_listesi.add("com.dallenex.weekly_add");
        paket_listesi.add("com.dallenex.monthly_1");
        paket_listesi.add("com.dallenex.monthly_2");
        paket_listesi.add("com.dallenex.monthly_3");
        paket_listesi.add("com.dallenex.monthly_add");

        //odeme klient kurulumu
        odeme_client_kur();

        //android id al
        android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        //fb id getir
        fb_id_getir();
    }

    //Odeme: dinlenince calisacaklar
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases)
    {
        // Billing callback for purchase results. Only an OK result with a non-null list is
        // processed, so cancellations and errors are dropped; each purchase goes through
        // satis_Response.
        int responseCode = billingResult.getResponseCode();
        if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                satis_Response(purchase);
            }
        }
    }

    //Fiziksel geri tusu basildiginda
    @Override
    public void onBackPressed()
    {
        // super is not called, so the back key never closes the activity; the page's geri()
        // function decides what back does.
        web_tarayici.loadUrl("javascript:geri()");
    }

    //Web uygulamasini javascript tarafindan baslatmak icin kullanilir
    public void web_tarayici_baslat()
    {
        // The raw offset excludes daylight saving. For UTC+3 it is 10,800,000 ms, giving
        // dakika_farki 180; UTC-5 gives -300.
        int offset = new GregorianCalendar().getTimeZone().getRawOffset();
        long dakika_farki = TimeUnit.MINUTES.convert(offset, TimeUnit.MILLISECONDS);

        // Construct data
        String POVeri = "";
        // Builds a form-encoded body with the token, device id, language, country, offset and a
        // fixed version value. If fb_id were still null, encode would throw, the empty catch would
        // swallow it, and an empty body would be posted.
        try {POVeri = "firebase_id=" + URLEncoder.encode(fb_id, "UTF-8")+ "&android_id=" + URLEncoder.encode(android_id, "UTF-8") + "&dil=" + URLEncoder.encode(Locale.getDefault().getLanguage(), "UTF-8") + "&ulke=" + URLEncoder.encode(Locale.getDefault().getCountry(), "UTF-8") + "&dakika_farki=" + URLEncoder.encode(""+dakika_farki, "UTF-8") + "&ver=" + URLEncoder.encode("11", "UTF-8"); } catch (Exception e) {}
        // postUrl loads the backend's reply as the page, so the server's response is what the
        // WebView shows.
        web_tarayici.postUrl("https://app-backend.example/oturum/Android_Girisi", POVeri.getBytes());
    }

    //----------------------------------------------------------------------------------------------
    //Aktaricim- siteye kaydedilmemis odemelerin durumunu tekrar tekrar kontrol ediyoruz
    Handler zamanla_Aktaricim = new Handler();
    /**
     * In each polling pass, every slot whose pay_state_ is false triggers a check_pay request for
     * its stored token; a missing pay_state_ key reads as true and is skipped. An exception ends
     * the pass, but the repost at the end still runs, so passes repeat every 5000 ms with no call
     * here that stops them.
     */
    Runnable zamanla_Aktaricim_calistiricim = new Runnable(){
        public void run() {
            int son_pay_id = ayar_yonetici.getInt("last_pay_id", 0);
            for(int i = 1; i <= son_pay_id; i++) {
                try {
                    boolean token_kontr_durum = ayar_yonetici.getBoolean("pay_state_"+i, true);
                    if(!token_kontr_durum) {
                        String POVeri="https://app-backend.example/androidapi/check_pay?token="+ayar_yonetici.getString("pay_token_"+i, "-");
                        islem_calistir="check_pay";
                        // Each request is a separate AsyncTask; its reply is handled in
                        // WS_Istek.onPostExecute.
                        new WS_Istek().execute(POVeri);
                    }
                } catch (Exception e) { break; }
            }
            zamanla_Aktaricim.postDelayed(zamanla_Aktaricim_calistiricim, 5000);
        }
    };

    //Aktaricim- Firebase token
    public void fb_id_getir()
    {
        // Waits 200 ms, then asks Firebase for the token. A failed task calls this method again,
        // so retries repeat until one succeeds. On success it stores the token, posts the session
        // and starts the polling pass with no delay.
        try {
            // 200ms sonra calisir
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    FirebaseMessaging.getInstance().getToken()
                            .addOnCompleteListener(new OnCompleteListener<String>() {
                                @Override
                                public void onComplete(@NonNull Task<String> task) {
                                    if (!task.isSuccessful()) {
                                        fb_id_getir();
                                        return;
                                    }
                                    //token basarili sonuc dondururse:
                                    fb_id = task.getResult();
                                    web_tarayici_baslat();
                                    zamanla_Aktaricim.postDelayed(zamanla_Aktaricim_calistiricim, 0);
                                }
                            });
                }
            },200);
        }catch(Exception e){ fb_id_getir(); }
    }

    //----------------------------------------------------------------------------------------------
    //Odeme: urunleri yükle
    private void urunleri_yukle()
    {
        // Does nothing unless the client is connected, which is why it is called from the setup
        // callback. An OK response replaces the whole detail list; a failure leaves the previous
        // list in place.
        if(odeme_client.isReady()) {
            SkuDetailsParams params = SkuDetailsParams
                    .newBuilder()
                    .setSkusList(paket_listesi)
                    .setType(BillingClient.SkuType.INAPP)
                    .build();
            odeme_client.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(BillingResult billingResult,List<SkuDetails> skuDetailsList) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        paket_detay_listesi = skuDetailsList;
                    }
                }
            });
        }
    }

    //----------------------------------------------------------------------------------------------
    //Odeme: paketler client
    private void odeme_client_kur()
    {
        //billing cliente eriş
        odeme_client = BillingClient.newBuilder(this)
                .enablePendingPurchases()
                .setListener(this).build();
        // Setup is asynchronous. Loading product details and retrying pending consumes both wait
        // for an OK result here.
        odeme_client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {

                // Google ile bağlantı tamamlandı
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    odeme_client_durum = true;
                    urunleri_yukle();

                    // sorguyu başlat ve google tarafındaki alınan paketleri kontrol et.
                    Purchase.PurchasesResult sorgu = odeme_client.queryPurchases(BillingClient.SkuType.INAPP);
                    if(sorgu.getPurchasesList() != null) {
                        for (Purchase purchase : sorgu.getPurchasesList()) {
                            purchase.isAcknowledged();
                        }
                    }
                    //hafizada consume edilmemis paketleri consume et
                    satis_Consume();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Google ile bağlantı bitti
                odeme_client_durum = false;
            }
        });
    }

    //----------------------------------------------------------------------------------------------
    //Odeme: paket sat- javascripten gelir
    public void paket_sat(String user_id, String urun_id)
    {
        // Ignores a click within 3000 ms of the last accepted one. For example, clicks at 10,000
        // and 12,500 ms differ by 2,500, so the second returns early and the stored time stays
        // 10,000.
        long son_tiklama_yeni = SystemClock.elapsedRealtime();
        if ((son_tiklama_yeni - fazla_tiklama_engelleme_sayac) < 3000){ return; }
        fazla_tiklama_engelleme_sayac = son_tiklama_yeni;

        for(SkuDetails paket : paket_detay_listesi) {
            if (urun_id.equals(paket.getSku())) {
                BillingFlowParams flowParams = BillingFlowParams.newBuilder().setObfuscatedAccountId(user_id).setSkuDetails(paket).build();
                odeme_client.launchBillingFlow(this, flowParams);
                break;
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    //Odeme: responce
    private void satis_Response(Purchase purchase)
    {
        // Only PURCHASED is handled, so a pending purchase is skipped here. The purchase is stored
        // with its sku, order id, token and device id, reported by webe_kaydet 100 ms later, then
        // consumed.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            // tokeni hafizaya kaydet ve siteye yolla
            i_Fonksiyon.satin_alinanlari_hafizada_sakla(purchase.getSku(),purchase.getOrderId(),purchase.getPurchaseToken(),android_id, getApplicationContext());
            webe_kaydet();

            //consume
            ConsumeParams params = ConsumeParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();
            ConsumeResponseListener listener = new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {

                    // The callback carries only the token, so the slots are searched for it and
                    // each match gets pay_consume_ true. A failed consume leaves the flag unset,
                    // so satis_Consume tries again.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            int son_pay_id = ayar_yonetici.getInt("last_pay_id", 0);
                            for(int i = 1; i <= son_pay_id; i++) {
                                String burada_kayitli_token = ayar_yonetici.getString("pay_token_"+i, "-");
                                if(burada_kayitli_token.equals(purchaseToken)){
                                    //alinan odemenin cunsume edildigi hafizaya kaydedilir
                                    ayar_yonetici_editoru.putBoolean("pay_consume_"+i,true); ayar_yonetici_editoru.commit();
                                }
                            }
                    }
                }
            };
            odeme_client.consumeAsync(params, listener);

        }
    }

    //Odeme: remeber
    void satis_Consume()
    {
        //hafizada henuz consume edilmemis bir paket var ise onu consume eder
        try {
            // Retries consumption for every slot whose pay_consume_ is false; a missing key also
            // counts as false. A slot without a token sends "-", and any exception ends the loop
            // silently.
            int son_pay_id = ayar_yonetici.getInt("last_pay_id", 0);
            for (int i = 1; i <= son_pay_id; i++) {
                boolean consume_durumu = ayar_yonetici.getBoolean("pay_consume_" + i, false);

                if (!consume_durumu) {
                    ConsumeParams params = ConsumeParams.newBuilder()
                            .setPurchaseToken(ayar_yonetici.getString("pay_token_" + i, "-"))
                            .build();
                    // Like the listener in satis_Response, this one finds the slot by matching the
                    // returned token and sets pay_consume_.
                    ConsumeResponseListener listener = new ConsumeResponseListener() {
                        @Override
                        public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                int son_pay_id = ayar_yonetici.getInt("last_pay_id", 0);
                                for (int i = 1; i <= son_pay_id; i++) {
                                    if (ayar_yonetici.getString("pay_token_" + i, "-").equals(purchaseToken)) {
                                        //alinan odemenin cunsume edildigi hafizaya kaydedilir
                                        ayar_yonetici_editoru.putBoolean("pay_consume_" + i, true);
                                        ayar_yonetici_editoru.commit();
                                    }
                                }
                            }
                        }
                    };
                    odeme_client.consumeAsync(params, listener);
                }
            }
        } catch(Exception e){}
    }

    //Odeme: restore
    public void paketleri_geri_yukle()
    {
        //hafızaya kaydedilmis fakat verisi tam islenemeden siteye kaydedilmemiş paket varsa
        // önce onları siteye kaydediyoruz
        webe_kaydet();

        //hafızada consume edilemeyen bir paket kalmis ise tekrar consume ediyoruz
        satis_Consume();

        // History is queried only while the client is connected; the reporting and consume retries
        // above run regardless.
        if(!odeme_client_durum) {
            return;
        }
        // A null record list returns without work. Each record is stored again with the
        // placeholder order id GPA.RESTORE-OLD-PAYMENTS, and a separate 100 ms report pass is
        // scheduled for each one.
        odeme_client.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, new PurchaseHistoryResponseListener() {
            @Override
            public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchaseHistoryRecordList) {
                if (purchaseHistoryRecordList == null) { return; }
                for(PurchaseHistoryRecord purchase : purchaseHistoryRecordList) {
                    i_Fonksiyon.satin_alinanlari_hafizada_sakla(purchase.getSku(),"GPA.RESTORE-OLD-PAYMENTS",purchase.getPurchaseToken(),android_id, getApplicationContext());
                    webe_kaydet();
                }
            }
        });

    }

    //----------------------------------------------------------------------------------------------
    //Odeme: webe kaydet
    public void webe_kaydet()
    {
        // 100ms sonra calisir
        new Handler().postDelayed(new Runnable(){
            // Runs 100 ms after the call. For every slot with pay_state_ false, it sends country,
            // device id, sku, order id and token as query parameters under the local_save mode;
            // this pass itself does not change pay_state_.
            public void run() {
                int son_pay_id = ayar_yonetici.getInt("last_pay_id", 0);
                for(int i = 1; i <= son_pay_id; i++) {
                    try {
                        boolean kayit_durum = ayar_yonetici.getBoolean("pay_state_"+i, true);
                        if(!kayit_durum) {
                            String POVeri="https://app-backend.example/androidapi/GPAY_v1_2?k_ulke="+Locale.getDefault().getCountry()+"&android_id="+android_id+"&sku="+ayar_yonetici.getString("pay_sku_"+i, "-")+"&order_id="+ayar_yonetici.getString("pay_orderid_"+i, "-")+"&token="+ayar_yonetici.getString("pay_token_"+i, "-");
                            islem_calistir="local_save";
                            new WS_Istek().execute(POVeri);
                        }
                    }catch(Exception e){ break; }
                }
            }
        }, 100);
    }

    //----------------------------------------------------------------------------------------------
    //SAYFALAR ARASINDA GEZINTI
    private class OzelWebViewClient extends WebViewClient
    {
        /**
         * Returning true stops the WebView from loading any URL that contains oturum/cikis_yap.
         * Every other URL loads normally in the WebView.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView web_view, String url)
        {
            // cikis_yap adresinin web tarayicida yuklenmesini engelliyoruz
            return url.indexOf("oturum/cikis_yap") != -1;
     }

        @Override
        public void onPageStarted(WebView web_view, String url, Bitmap favicon) {
            super.onPageStarted(web_view, url, favicon);
            // The indicator stays visible from page start until onPageFinished hides it.
            image_loading.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            super.onPageFinished(view, url);

            //Bildirimden açılanı kontrol et
            //başka işlemler için de kullanılabilir.
            if(acilistaki_islem=="--"){

                // Set before reading, so a missing extra, or getExtras() returning null and
                // throwing, leaves "-". Either way the sentinel is gone and this block never runs
                // again.
                acilistaki_islem="-";
                try{
                    acilistaki_islem = getIntent().getExtras().getString("islem");
                    if(acilistaki_islem==null || acilistaki_islem.length()<1){ acilistaki_islem="-"; } ;
                }catch(Exception e){ acilistaki_islem="-"; }

                //javascript bildirim isleme sayfaya sor
                String js_islem = acilistaki_islem.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r").replace("%", "%25");
                // Backslashes are escaped first, so the ones added later for quotes and line
                // breaks are not doubled; for example, it's becomes it\'s inside the quoted
                // argument. bildirim_islem then receives the action, or "-" when there was none.
                web_tarayici.loadUrl("javascript:bildirim_islem('"+js_islem+"')");
            }

            //Cerezleri kaydet ve yukleniyor gösterimini kaldır
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1) { CookieManager.getInstance().flush(); } else {CookieSyncManager.getInstance().sync();}
            // Cookies have just been persisted: flush from API 22, CookieSyncManager sync before
            // that. Only then is the indicator hidden.
            image_loading.setVisibility(View.GONE);
        }


        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            // A blank page replaces the WebView's own error page, the indicator stays visible, and
            // the connection-problem screen opens above this activity.
            String summary = "<html><head><meta charset=\"utf-8\"><title>Error</title></head><body></body></html>";
            web_tarayici.loadData(summary, "text/html; charset=UTF-8", null);
            image_loading.setVisibility(View.VISIBLE);

            Intent intent = new Intent(MainActivity.this, InternetSorunuActivity.class);
            startActivity(intent);
         }

    }

    //----------------------------------------------------------------------------------------------
    //Webiste ile konuş
    private class WS_Istek extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {super.onPreExecute();}

        @Override
        protected String doInBackground(String... params) {
            // Performs a plain GET of the URL in params[0]. Each line gets a newline appended, so
            // a one-line reply ends with a newline; a malformed URL or an I/O error returns null
            // instead.
            HttpURLConnection connection = null;
            BufferedReader reader = null;

            try {
                URL url = new URL(params[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                InputStream stream = connection.getInputStream();
                reader = new BufferedReader(new InputStreamReader(stream));

                StringBuffer buffer = new StringBuffer();
                String line = "";

                while ((line = reader.readLine()) != null) {
                    buffer.append(line + "\n");

                }

                return buffer.toString();

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
                try {
                    if (reader != null) {
                        reader.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        /**
         * Runs on the main thread, so it can drive the WebView. How the reply is treated depends
         * on islem_calistir as it stands when the reply arrives.
         */
        @Override
        protected void onPostExecute(String istek_sonuc_verisi)
        {
            super.onPostExecute(istek_sonuc_verisi);

            if(islem_calistir == "local_save" ) {
                String ok= (i_Fonksiyon.istenmeyen_karakterleri_temizle(istek_sonuc_verisi));
                // For local_save, any cleaned reply other than "0" calls odeme_tamamlandi() in the
                // page.
                if(!ok.equals("0")){ web_tarayici.loadUrl("javascript:odeme_tamamlandi()"); }
            }

            else if(islem_calistir == "check_pay" ) {
                String ok= (i_Fonksiyon.istenmeyen_karakterleri_temizle(istek_sonuc_verisi));
                // For check_pay, a cleaned reply other than "0" is compared with each stored
                // token. The slot holding that exact token gets pay_state_ true, which drops it
                // from polling and from webe_kaydet reports.
                if(!ok.equals("0")){
                    int son_pay_id = ayar_yonetici.getInt("last_pay_id", 0);
                    for(int i = 1; i <= son_pay_id; i++) {
                        String burada_kayitli_token = ayar_yonetici.getString("pay_token_"+i, "-");
                        if(burada_kayitli_token.equals(i_Fonksiyon.istenmeyen_karakterleri_temizle(istek_sonuc_verisi))){
                            //odemenin siteye kaydedildigi hafizaya kaydedilir
                            ayar_yonetici_editoru.putBoolean("pay_state_"+i,true); ayar_yonetici_editoru.commit();
                        }
                    }
                }
            }

        }
    }


}
