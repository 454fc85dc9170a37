/*
 * Looks up string resources by name, optionally in a locale set through SetLocale.
 * getString(context, id) uses the stored locale; getResource builds Resources for that locale from
 * a copied configuration, or uses the context's own when the locale is null or the API level is
 * below 17.
 */
package jp.valdefen.libs.billing;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.Log;

import java.util.Locale;

/**
 * android側のStringresourceを取得する
 */
public class ResourceManager {
    public static String locale;
    public static String TAG = "ResourceManager";

    public static void SetLocale(String loc) {
        Log.e(TAG, "SetLocale: loc=" + loc);
        locale = loc;
    }

    public static Resources getResource(Context context, String loc) {
        Resources resources;
        if (loc == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            resources = context.getResources();
        } else {
            Configuration conf = new Configuration(context.getResources().getConfiguration());
            // loc becomes the language part of the Locale, with no country or variant.
            conf.setLocale(new Locale(loc));
            resources = context.createConfigurationContext(conf).getResources();
        }
        return resources;
    }

    public static String getString(Context context, String id) {
        return getString(context, id, locale);
    }

    public static String getString(Context context, String id, String loc) {
        String res = getString(getResource(context, loc), id, context.getPackageName());
        // A missing resource shows up as an empty string, so it is logged with the id and locale.
        if (res.isEmpty()) {
            Log.e(TAG, "getString Resource not Found. id=" + id + ", locale=" + loc);
        }
        return res;
    }

    public static String getString(Resources resources, String id, String packageName) {
        int resId = resources.getIdentifier(id, "string", packageName);

        String result = "";
        try {
            // An unknown name gives id 0, for which getString throws; the exception is caught, so
            // the caller gets an empty string.
            result = resources.getString(resId);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }
}
