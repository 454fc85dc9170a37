/*
 * Sends debug and error messages to the Android log under the caller's tag.
 */
package jp.valdefen.libs.logger;

import android.util.Log;

/**
 * ライブラリ共通のログ出力
 */
public class Logger {
    public static void dLog(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void eLog(String tag, String msg) {
        Log.e(tag, msg);
    }
}
