/*
 * Verifies a downloaded APK against its release entry in a fixed order: whole-file SHA-256, then
 * the package name and long version code read by PackageManager, then the SHA-256 of the single
 * signing certificate. The first failing check throws, so this order decides which message the
 * user sees. Both digests go through sha256() and hex().
 */
package installer;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import app.download.SlotInfo;

/**
 * Checks that a downloaded APK is the release the list describes, before it is kept or offered
 * for installation. Each mismatch throws IOException with a user-facing message.
 */
public abstract class ReleaseInstaller {

    public static void verify(Context context, File file, SlotInfo release) throws IOException {
        MessageDigest digest = sha256();
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[32768];
            // Reads 32 KiB at a time until read returns -1, so the whole file is hashed whatever
            // its size.
            for (int read; (read = input.read(buffer)) >= 0; ) {
                digest.update(buffer, 0, read);
            }
        }
        // hex() always emits lowercase, and the list value is lowered with Locale.ROOT, so an
        // uppercase entry in the list still matches.
        if (!hex(digest.digest()).equals(release.sha256.toLowerCase(Locale.ROOT))) {
            throw new IOException("ไฟล์ APK ไม่ตรงกับค่า SHA-256 ในรายการ");
        }
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(file.getPath(), PackageManager.GET_SIGNING_CERTIFICATES);
        if (info == null) {
            throw new IOException("อ่านข้อมูลไฟล์ APK ไม่ได้");
        }
        if (!release.packageName.equals(info.packageName) || info.getLongVersionCode() != release.versionCode) {
            throw new IOException("แพ็กเกจหรือรุ่นของไฟล์ APK ไม่ตรงกับรายการ");
        }
        Signature[] signers = info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners();
        // Exactly one content signer is required; missing signing info, no signers or several
        // signers all fail before any hash is compared.
        if (signers == null || signers.length != 1
                || !hex(sha256().digest(signers[0].toByteArray())).equals(release.signerSha256.toLowerCase(Locale.ROOT))) {
            throw new IOException("ลายเซ็นของไฟล์ APK ไม่ตรงกับรายการ");
        }
    }

    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format(Locale.ROOT, "%02x", b));
        }
        return text.toString();
    }
}
