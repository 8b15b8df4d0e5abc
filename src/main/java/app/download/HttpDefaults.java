package app.download;

import M0.h_2;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public abstract class HttpDefaults {
    public static final OkHttpClient config;

    /** Host of the download server; the system property alvora.server points runs and tests at this machine. */
    public static final String server = System.getProperty("alvora.server", "203.0.113.10");

    static {
        // Built once at class load and shared. The durations set here are 15 seconds, 30 seconds
        // and 5 minutes.
        OkHttpClient.Builder httpConfigBuilder = new OkHttpClient.Builder();
        httpConfigBuilder.followRedirects(false);
        httpConfigBuilder.followSslRedirects(false);
        TimeUnit timeUnit = TimeUnit.SECONDS;
        h_2.e(timeUnit, "unit");
        httpConfigBuilder.connectTimeout(15L, timeUnit);
        httpConfigBuilder.readTimeout(30L, timeUnit);
        TimeUnit minuteUnit = TimeUnit.MINUTES;
        h_2.e(minuteUnit, "unit");
        httpConfigBuilder.callTimeout(5L, minuteUnit);
        httpConfigBuilder.retryOnConnectionFailure(true);
        config = httpConfigBuilder.build();
    }
}
