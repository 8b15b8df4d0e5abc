/*
 * Shared test helpers that call keytool, aapt and apksigner to build real signed APKs, run the
 * stub download server as a child process, and launch MainActivity. Keys are made once per alias
 * and reused, so certSha256 and apk agree on a signer. waitUntil is the only wait loop; launch and
 * refresh use it with refreshed as the condition. screen flattens the visible view tree into text
 * for assertions.
 */
package org.alvora.downloader;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Test helpers: real APKs made with aapt, keytool and apksigner; the stubs/ server; waiting; reading the screen. */
final class Harness {
    /**
     * aapt links the manifest against this framework resource APK, so the file must exist on the
     * machine running the tests.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    static File tempDir(String prefix) throws IOException {
        File dir = Files.createTempDirectory(prefix).toFile();
        dir.deleteOnExit();
        return dir;
    }

    static void exec(String... command) throws Exception {
        // Stderr is merged and read in full before waitFor, so a tool cannot stall on a full pipe;
        // a nonzero exit throws with the tool's output.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new IOException(String.join(" ", command) + ": " + output);
        }
    }

    /** A PKCS12 key store with one key, made once per alias. */
    static File keyStore(String alias) throws Exception {
        // The store is named by alias in the system temp folder, so later tests and runs reuse the
        // key instead of generating a new one.
        File store = new File(System.getProperty("java.io.tmpdir"), "alvora-test-" + alias + ".p12");
        if (!store.isFile()) {
            exec("keytool", "-genkeypair", "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "secret1",
                    "-alias", alias, "-keyalg", "RSA", "-keysize", "2048", "-validity", "365", "-dname", "CN=" + alias);
        }
        return store;
    }

    /** SHA-256 of the signer's DER certificate, as the release list gives it. */
    static String certSha256(String alias) throws Exception {
        // Without -rfc keytool exports DER, the same certificate bytes ReleaseInstaller hashes, so
        // the two hashes can be compared.
        File cert = File.createTempFile("cert", ".der");
        exec("keytool", "-exportcert", "-keystore", keyStore(alias).getPath(), "-storepass", "secret1", "-alias", alias, "-file", cert.getPath());
        return sha256(Files.readAllBytes(cert.toPath()));
    }

    /** A signed manifest-only APK; padding makes it larger. */
    static File apk(File dir, String fileName, String packageName, long versionCode, String versionName, String signer, int padding) throws Exception {
        File work = tempDir("apk");
        Files.writeString(new File(work, "AndroidManifest.xml").toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\""
                + packageName + "\" android:versionCode=\"" + versionCode + "\" android:versionName=\"" + versionName + "\"><uses-sdk android:minSdkVersion=\"24\"/>"
                + "<application android:label=\"" + fileName + "\"/></manifest>");
        File assets = new File(work, "assets");
        assets.mkdir();
        // The padding file is all zeros. aapt's -0 bin stores .bin files uncompressed, so padding
        // 1500000 adds about 1.5 MB to the APK.
        Files.write(new File(assets, "padding.bin").toPath(), new byte[padding]);
        File unsigned = new File(work, "unsigned.apk");
        exec("aapt", "package", "-f", "-0", "bin", "-M", new File(work, "AndroidManifest.xml").getPath(), "-A", assets.getPath(),
                "-I", FRAMEWORK, "-F", unsigned.getPath());
        File out = new File(dir, fileName + ".apk");
        // v4 signing is off, and the minimum SDK matches the manifest's 24.
        exec("apksigner", "sign", "--ks", keyStore(signer).getPath(), "--ks-pass", "pass:secret1", "--v4-signing-enabled", "false",
                "--min-sdk-version", "24", "--out", out.getPath(), unsigned.getPath());
        return out;
    }

    /**
     * Produces lowercase hex, the form the verification compares against.
     */
    static String sha256(byte[] bytes) throws Exception {
        StringBuilder text = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) {
            text.append(String.format("%02x", b));
        }
        return text.toString();
    }

    /** Starts stubs/download_server.py on 127.0.0.1:80 serving root, and waits until it answers. */
    static Process startStub(File root, double delay) throws Exception {
        Process stub = new ProcessBuilder("python3", "stubs/download_server.py", "--root", root.getPath(), "--delay", String.valueOf(delay))
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Tries to connect every 50 ms for up to 10 s and gives up early if the process has
        // already exited.
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            try (Socket socket = new Socket("127.0.0.1", 80)) {
                return stub;
            } catch (IOException notYet) {
                if (!stub.isAlive() || System.currentTimeMillis() > deadline) {
                    stub.destroy();
                    throw new IOException("stub server did not start", notYet);
                }
                Thread.sleep(50);
            }
        }
    }

    static void stop(Process stub) throws InterruptedException {
        if (stub != null) {
            stub.destroy();
            stub.waitFor();
        }
    }

    /** Runs the main looper until the condition holds, letting IO threads work in between. */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Waits up to 30 s. Each round idles the main looper so posted results run, then sleeps so
        // background threads can make progress.
        long deadline = System.currentTimeMillis() + 30000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(10);
        }
    }

    /** Starts MainActivity as the launcher does and waits for its first refresh to end. */
    static ActivityController<MainActivity> launch() throws Exception {
        // FileProvider keeps each authority's roots in a static map, and every test has its own cache folder
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // setup() runs the activity to resumed and visible; the wait below then covers the refresh
        // started during launch.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        waitUntil(() -> refreshed(activity));
        return controller;
    }

    /** No refresh runs; a refresh that ends before launch returns leaves its completed job behind. */
    static boolean refreshed(MainActivity activity) {
        return activity.refreshJob == null || !activity.refreshJob.isActive();
    }

    static void refresh(MainActivity activity) throws InterruptedException {
        activity.refreshButton.performClick();
        waitUntil(() -> refreshed(activity));
    }

    /** Every text on screen, in order, one per line. */
    static String screen(View view) {
        List<String> lines = new ArrayList<>();
        collect(view, lines);
        return String.join("\n", lines);
    }

    private static void collect(View view, List<String> lines) {
        // An invisible view hides its whole subtree, because the recursion stops here.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString();
            if (!text.isEmpty()) {
                // Empty texts are dropped and buttons are bracketed, so a button labelled Retry
                // reads [Retry].
                lines.add(view instanceof Button ? "[" + text + "]" : text);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), lines);
            }
        }
    }
}
