package com.valvatec.freemusicandrei;

import com.valvatec.freemusicfinder.R;
import com.d.a.b.c_2;
import com.d.a.b.d_2;
import com.d.a.b.e_2;

public class MainApp extends android.support.f.b_2 {
    @Override
    public void onCreate() {
        super.onCreate();
        // The launcher icon is passed to three separate setters of this builder.
        c_2 defaultOptions = new c_2.a_2()
                .b(true)
                .a(true)
                .a(true)
                .a(R.mipmap.ic_launcher)
                .c(R.mipmap.ic_launcher)
                .b(R.mipmap.ic_launcher)
                .a();
        e_2 config = new e_2.a_2(getApplicationContext())
                .a(defaultOptions)
                .a(new com.d.a.a.b.a.c_2())
                .a(50 * 1024 * 1024)
                .a();
        d_2.a().a(config);
    }
}
