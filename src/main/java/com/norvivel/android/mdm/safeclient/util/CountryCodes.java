package com.norvivel.android.mdm.safeclient.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.telephony.TelephonyManager;

import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.ui.PhoneNumberConfirmationActivity;

import java.util.HashMap;
import java.util.Locale;

/**
 * Country calling codes by ISO 3166 country code, to suggest the start of a phone number.
 */
public class CountryCodes {

    private static final String TAG = Constants.TAG_PREFFIX + "CCOD";

    private static final String CODES =
            "af:93,al:355,dz:213,ad:376,ao:244,ar:54,am:374,au:61,at:43,az:994,bh:973,bd:880,by:375,"
            + "be:32,bz:501,bj:229,bt:975,bo:591,ba:387,bw:267,br:55,bn:673,bg:359,bf:226,bi:257,"
            + "kh:855,cm:237,ca:1,cv:238,cf:236,td:235,cl:56,cn:86,co:57,km:269,cg:242,cd:243,cr:506,"
            + "ci:225,hr:385,cu:53,cy:357,cz:420,dk:45,dj:253,do:1,ec:593,eg:20,sv:503,gq:240,er:291,"
            + "ee:372,et:251,fj:679,fi:358,fr:33,ga:241,gm:220,ge:995,de:49,gh:233,gi:350,gr:30,gl:299,"
            + "gt:502,gn:224,gw:245,gy:592,ht:509,hn:504,hk:852,hu:36,is:354,in:91,id:62,ir:98,iq:964,"
            + "ie:353,il:972,it:39,jm:1,jp:81,jo:962,kz:7,ke:254,kr:82,kw:965,kg:996,la:856,lv:371,"
            + "lb:961,ls:266,lr:231,ly:218,li:423,lt:370,lu:352,mo:853,mk:389,mg:261,mw:265,my:60,"
            + "mv:960,ml:223,mt:356,mr:222,mu:230,mx:52,md:373,mc:377,mn:976,me:382,ma:212,mz:258,"
            + "mm:95,na:264,np:977,nl:31,nz:64,ni:505,ne:227,ng:234,no:47,om:968,pk:92,pa:507,pg:675,"
            + "py:595,pe:51,ph:63,pl:48,pt:351,pr:1,qa:974,ro:40,ru:7,rw:250,sa:966,sn:221,rs:381,"
            + "sc:248,sl:232,sg:65,sk:421,si:386,so:252,za:27,ss:211,es:34,lk:94,sd:249,sr:597,sz:268,"
            + "se:46,ch:41,sy:963,tw:886,tj:992,tz:255,th:66,tg:228,tt:1,tn:216,tr:90,tm:993,ug:256,"
            + "ua:380,ae:971,gb:44,us:1,uy:598,uz:998,ve:58,vn:84,ye:967,zm:260,zw:263";

    private static HashMap<String, String> table;

    private static synchronized HashMap<String, String> table() {
        if (table == null) {
            table = new HashMap<>();
            for (String entry : CODES.split(",")) {
                String[] parts = entry.split(":");
                table.put(parts[0], parts[1]);
            }
        }
        return table;
    }

    @SuppressWarnings("deprecation")
    public static Locale getSystemLocaleLegacy(Configuration config) {
        return config.locale;
    }

    /**
     * The device's own number when the SIM tells it, else "+" and the calling code of the SIM's
     * (or network's, or locale's) country, else an empty text.
     */
    public static String suggest(PhoneNumberConfirmationActivity activity) {
        String country = null;
        try {
            TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephony != null) {
                if (activity.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    String line1 = telephony.getLine1Number();
                    if (line1 != null && line1.length() > 0) {
                        return line1;
                    }
                }
                country = telephony.getSimCountryIso();
                if (country == null || country.length() == 0) {
                    country = telephony.getNetworkCountryIso();
                }
            }
        } catch (Throwable t) {
            AppLog.w(TAG, "suggest:" + t.getMessage());
        }
        if (country == null || country.length() == 0) {
            country = getSystemLocaleLegacy(activity.getResources().getConfiguration()).getCountry();
        }
        String code = country == null ? null : table().get(country.toLowerCase(Locale.ROOT));
        return code == null ? "" : "+" + code;
    }
}
