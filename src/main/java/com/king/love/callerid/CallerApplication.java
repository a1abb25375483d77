package com.king.love.callerid;

import android.app.Application;

import com.appizona.yehiahd.fastsave.FastSave;

public class CallerApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // The caller screen reads its ad settings through FastSave on every resume.
        FastSave.init(this);
    }
}
