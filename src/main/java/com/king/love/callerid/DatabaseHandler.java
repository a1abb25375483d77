/*
 * Declares a class whose only constructor accepts a Context and stores nothing.
 */
package com.king.love.callerid;

import android.content.Context;

public class DatabaseHandler {

    public DatabaseHandler(Context context) {
    }
}
