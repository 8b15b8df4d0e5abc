/*
 * Reads release fields from a catalog JSONObject and builds a validated SlotInfo from them. Any
 * malformed field throws IllegalArgumentException with a user-facing message. buildApp pulls each
 * field through the small typed readers, lower-cases the hashes, resolves the download URL and
 * passes the assembled object to ReleaseValidator before returning it. The class also holds a
 * fixed list of LegacyApp entries.
 */
package app.download;

import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

import org.json.JSONObject;

public abstract class CatalogParser {
    public static final List<LegacyApp> catalog = CollectionsKt.listOf(new LegacyApp[]{new LegacyApp("floodcam", "floodcam", "FloodCam", "แอปดูกล้องและสถานการณ์น้ำ", true), new LegacyApp("chrome_havoc", "chrome_havoc", "Chrome Havoc", "เกมแข่งรถต่อสู้ 2.5D", 16), new LegacyApp("main", "alvora_main", "AlvoRa MAIN", null, 24), new LegacyApp("latest_java_branch", "alvora_java", "AlvoRa JAVA", null, 24), new LegacyApp("latest_kotlin_branch", "alvora_kotlin", "AlvoRa KOTLIN", null, 24)});

    /**
     * Accepts only a trimmed string of ASCII digits that parses to a positive long; optString
     * converts JSON numbers too. "42" or 42 gives 42. "0", "-5", "4.0", a missing key, or a value
     * too large for a long (toLongOrNull returns null) all throw.
     */
    public static final long getLong(JSONObject json, String key) {
        String value = getTrimmedString(json, key);
        Pattern pattern = Pattern.compile("[0-9]+");
        if (!pattern.matcher(value).matches()) {
            throw new IllegalArgumentException("ข้อมูล " + key + " ไม่ถูกต้อง");
        }
        Long parsed = StringsKt.toLongOrNull(value);
        if (parsed != null && parsed.longValue() > 0) {
            return parsed.longValue();
        }
        throw new IllegalArgumentException("ข้อมูล " + key + " ไม่ถูกต้อง");
    }

    /**
     * Unlike getTrimmedString, this needs a real JSON string. A number, JSON null or a missing key
     * throws, and the value comes back untrimmed.
     */
    public static final String requireString(JSONObject json, String key) {
        Object opt = json.opt(key);
        String value = opt instanceof String ? (String) opt : null;
        if (value != null) {
            return value;
        }
        throw new IllegalArgumentException("ข้อมูล " + key + " ต้องเป็นข้อความ");
    }

    /**
     * A missing key and JSON null both give an empty string, because isNull is true for either.
     * Other values are converted by optString and trimmed.
     */
    public static final String getTrimmedString(JSONObject json, String key) {
        if (json.isNull(key)) {
            return "";
        }
        String optString = json.optString(key, "");
        return StringsKt.trim(optString).toString();
    }

    /**
     * An absent key yields the default. A present value that is not a boolean, including JSON null
     * or the string "true", throws.
     */
    public static final boolean readBoolean(JSONObject json, String key, boolean defaultValue) {
        if (!json.has(key)) {
            return defaultValue;
        }
        Object opt = json.opt(key);
        Boolean bool = opt instanceof Boolean ? (Boolean) opt : null;
        if (bool != null) {
            return bool.booleanValue();
        }
        throw new IllegalArgumentException("ข้อมูล " + key + " ต้องเป็น true หรือ false");
    }

    public static final SlotInfo buildApp(JSONObject json, String key, String name, String description, int level, boolean enabled) {
        String versionName = getTrimmedString(json, "version_name");
        long versionCode = getLong(json, "version_code");
        String packageName = getTrimmedString(json, "package_name");
        long sizeBytes = getLong(json, "size_bytes");
        // Lower-cased with Locale.ROOT, so later hex comparisons do not depend on letter case or
        // the device locale.
        String sha256 = getTrimmedString(json, "sha256").toLowerCase(Locale.ROOT);
        String signerDigest = getTrimmedString(json, "signing_cert_sha256");
        // signing_cert_sha256 is preferred; apk_signer_sha256 is read only when the former is
        // missing, null or blank.
        if (StringsKt.isBlank(signerDigest)) {
            signerDigest = getTrimmedString(json, "apk_signer_sha256");
        }
        String signerSha256 = signerDigest.toLowerCase(Locale.ROOT);
        String downloadUrl = ReleaseValidator.resolveDownloadUrl(getTrimmedString(json, "download_url"));
        long minSdk = getLong(json, "min_sdk");
        // getLong already guarantees a positive value, and this caps it at 10000, so the int cast
        // below cannot overflow.
        if (minSdk > 10000) {
            throw new IllegalArgumentException("ข้อมูลรุ่น Android ขั้นต่ำไม่ถูกต้อง");
        }
        SlotInfo slotInfo = new SlotInfo(key, name, versionName, versionCode, packageName, sizeBytes, sha256, signerSha256, downloadUrl, (int) minSdk, getTrimmedString(json, "branch"), description, level, enabled);
        // Validation runs on the finished object; if it throws, the exception reaches buildApp's
        // caller instead of a SlotInfo.
        ReleaseValidator.validateRelease(slotInfo);
        return slotInfo;
    }
}
