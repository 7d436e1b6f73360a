/*
 * Exposes methods that page JavaScript can call through the WebView bridge: opening another app or
 * its store page, opening a link outside the app, copying text, and three calls forwarded to the
 * hosting MainActivity. The forwarded calls are posted to the activity's main-thread Handler,
 * because bridge methods run on a WebView background thread while the activity's WebView must be
 * driven from the UI thread.
 */
package com.dallenex.dallenex;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.webkit.JavascriptInterface;

public class JavascriptKopru
{
    Context context;

    /**
     * The context must be a MainActivity, because three of the methods cast it to that type.
     */
    JavascriptKopru(Context c)
    {
        context = c;
    }

    @JavascriptInterface
    public void Yeni_Pencere(String url)
    {
        // The argument is treated as a package name. If that app is installed, its launch intent
        // is started in a new task; otherwise the store details page for that id is opened.
        Intent i = context.getPackageManager().getLaunchIntentForPackage(url);
        if (i != null) {
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        } else {
            i = new Intent(Intent.ACTION_VIEW);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.setData(Uri.parse("market://details?id=" + url));
            context.startActivity(i);
        }
    }


    @JavascriptInterface
    public void Web_Tarayici_Baslat()
    {
        ((MainActivity)context).Aktaricim.post(new Runnable() {
            @Override
            public void run() {
                ((MainActivity)context).web_tarayici_baslat();
            }
        });

    }

    @JavascriptInterface
    public void Paketleri_Geri_Yukle()
    {
        ((MainActivity)context).Aktaricim.post(new Runnable() {
            @Override
            public void run() {
                ((MainActivity)context).paketleri_geri_yukle();
            }
        });

    }

    @JavascriptInterface
    public void Paket_Sat(final String user_id,final String urun_id)
    {
        ((MainActivity)context).Aktaricim.post(new Runnable() {
            @Override
            public void run() {
                ((MainActivity)context).paket_sat(user_id,urun_id);
            }
        });

    }

    @JavascriptInterface
    public void Web_Sitesine_Git(String url)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        context.startActivity(intent);
    }

    @JavascriptInterface
    public void Txt_Kopyala(String copyText)
    {
        // Below API 11 only the legacy text clipboard exists. Newer releases set a plain-text
        // ClipData clip instead.
        int sdk = Build.VERSION.SDK_INT;
        if(sdk < Build.VERSION_CODES.HONEYCOMB) {
            android.text.ClipboardManager clipboard = (android.text.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(copyText);
        } else {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            android.content.ClipData clip = ClipData.newPlainText("Copied Text", copyText);
            clipboard.setPrimaryClip(clip);
        }
    }
}
