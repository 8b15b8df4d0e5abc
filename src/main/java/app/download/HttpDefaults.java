package app.download;

import a1.q_2;
import a1.r_2;
import b1.b_2;
import M0.h_2;

import java.util.concurrent.TimeUnit;

public abstract class HttpDefaults {
    public static final r_2 config;

    static {
        // Built once at class load and shared. The durations set here are 15 seconds, 30 seconds
        // and 5 minutes.
        q_2 httpConfigBuilder = new q_2();
        httpConfigBuilder.h = false;
        httpConfigBuilder.i = false;
        TimeUnit timeUnit = TimeUnit.SECONDS;
        h_2.e(timeUnit, "unit");
        httpConfigBuilder.s = b_2.b(15L, timeUnit);
        httpConfigBuilder.t = b_2.b(30L, timeUnit);
        TimeUnit minuteUnit = TimeUnit.MINUTES;
        h_2.e(minuteUnit, "unit");
        httpConfigBuilder.r = b_2.b(5L, minuteUnit);
        httpConfigBuilder.f = true;
        config = new r_2(httpConfigBuilder);
    }
}
