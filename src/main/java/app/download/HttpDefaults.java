package app.download;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public abstract class HttpDefaults {
    public static final OkHttpClient client;

    /** Host of the download server; the system property alvora.server points runs and tests at this machine. */
    public static final String server = System.getProperty("alvora.server", "203.0.113.10");

    static {
        // Built once at class load and shared. The durations set here are 15 seconds, 30 seconds
        // and 5 minutes.
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.followRedirects(false);
        builder.followSslRedirects(false);
        builder.connectTimeout(15L, TimeUnit.SECONDS);
        builder.readTimeout(30L, TimeUnit.SECONDS);
        builder.callTimeout(5L, TimeUnit.MINUTES);
        builder.retryOnConnectionFailure(true);
        client = builder.build();
    }
}
