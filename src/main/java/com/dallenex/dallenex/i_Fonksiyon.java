package com.dallenex.dallenex;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class i_Fonksiyon
{
    //satin alinan paketi siteye kaydedilmek uzere hafizaya bir sonraki kayit olarak yazar
    public static void satin_alinanlari_hafizada_sakla(String sku, String order_id, String token, String android_id, Context context)
    {
        SharedPreferences ayar_yonetici = PreferenceManager.getDefaultSharedPreferences(context);
        int son_pay_id = ayar_yonetici.getInt("last_pay_id", 0);

        //ayni token ikinci kez kaydedilmez (geri yukleme tum gecmisi her seferinde verir)
        for(int i = 1; i <= son_pay_id; i++) {
            if(ayar_yonetici.getString("pay_token_"+i, "-").equals(token)) { return; }
        }

        int yeni_pay_id = son_pay_id + 1;
        ayar_yonetici.edit()
                .putInt("last_pay_id", yeni_pay_id)
                .putString("pay_sku_"+yeni_pay_id, sku)
                .putString("pay_orderid_"+yeni_pay_id, order_id)
                .putString("pay_token_"+yeni_pay_id, token)
                .putBoolean("pay_state_"+yeni_pay_id, false)
                .commit();
    }

    //sitenin cevabindaki bosluk ve satir sonlarini temizler; cevap yoksa "0" doner
    public static String istenmeyen_karakterleri_temizle(String veri)
    {
        if(veri == null) { return "0"; }
        String temiz = veri.replaceAll("\\s", "");
        return temiz.length() < 1 ? "0" : temiz;
    }
}
