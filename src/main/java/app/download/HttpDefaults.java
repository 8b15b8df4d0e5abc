package app.download;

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
        httpConfigBuilder.connectTimeout(15L, TimeUnit.SECONDS);
        httpConfigBuilder.readTimeout(30L, TimeUnit.SECONDS);
        httpConfigBuilder.callTimeout(5L, TimeUnit.MINUTES);
        httpConfigBuilder.retryOnConnectionFailure(true);
        config = httpConfigBuilder.build();
    }
}
