package app.download;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import kotlin.jvm.internal.Intrinsics;

/**
 * One downloadable release entry; every field is final and set once in the constructor.
 */
public final class SlotInfo {

    public SlotInfo(String id, String displayName, String versionName, long versionCode, String packageName,
                    long sizeBytes, String sha256, String signerSha256, String downloadUrl,
                    int minSdk, String branch, String description, int sortOrder,
                    boolean featured) {
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(displayName, "displayName");
        Intrinsics.checkNotNullParameter(versionName, "versionName");
        Intrinsics.checkNotNullParameter(packageName, "packageName");
        Intrinsics.checkNotNullParameter(downloadUrl, "downloadUrl");
        Intrinsics.checkNotNullParameter(branch, "branch");
        Intrinsics.checkNotNullParameter(description, "description");
        this.releaseId = id;
        this.displayName = displayName;
        this.versionName = versionName;
        this.versionCode = versionCode;
        this.packageName = packageName;
        this.sizeBytes = sizeBytes;
        this.sha256 = sha256;
        this.signerSha256 = signerSha256;
        this.downloadUrl = downloadUrl;
        this.minSdk = minSdk;
        this.branch = branch;
        this.description = description;
        this.sortOrder = sortOrder;
        this.featured = featured;
    }

    /** SHA-256 of the release id, formatted in groups joined by '-'. */
    public final String fingerprint() throws IOException, NoSuchAlgorithmException {
        // The id is hashed as UTF-8, so changing the charset changes every fingerprint of a
        // non-ASCII id.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] bytes = this.releaseId.getBytes(kotlin.text.Charsets.UTF_8);
        byte[] hash = digest.digest(bytes);
        return kotlin.collections.ArraysKt.joinToString(hash, "-", "", "", -1, "", b -> String.format("%02x", b));
    }

    /**
     * Compares only what identifies the file and its install requirements. Id, display name,
     * branch, description, sort order and featured flag may differ and this still returns true. A
     * null argument returns false.
     */
    public final boolean sameContentAs(SlotInfo other) {
        return other != null && Intrinsics.areEqual(this.sha256, other.sha256) && Intrinsics.areEqual(this.packageName, other.packageName) && Intrinsics.areEqual(this.versionName, other.versionName) && this.versionCode == other.versionCode && Intrinsics.areEqual(this.downloadUrl, other.downloadUrl) && Intrinsics.areEqual(this.signerSha256, other.signerSha256) && this.minSdk == other.minSdk && this.sizeBytes == other.sizeBytes;
    }

    /**
     * Compares all fourteen fields, so two entries that match in sameContentAs can still be
     * unequal here.
     */
    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SlotInfo)) {
            return false;
        }
        SlotInfo that = (SlotInfo) other;
        if (!Intrinsics.areEqual(this.releaseId, that.releaseId)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.displayName, that.displayName)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.versionName, that.versionName)) {
            return false;
        }
        if (this.versionCode != that.versionCode) {
            return false;
        }
        if (!Intrinsics.areEqual(this.packageName, that.packageName)) {
            return false;
        }
        if (this.sizeBytes != that.sizeBytes) {
            return false;
        }
        if (!Intrinsics.areEqual(this.sha256, that.sha256)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.signerSha256, that.signerSha256)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.downloadUrl, that.downloadUrl)) {
            return false;
        }
        if (this.minSdk != that.minSdk) {
            return false;
        }
        if (!Intrinsics.areEqual(this.branch, that.branch)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.description, that.description)) {
            return false;
        }
        if (this.sortOrder != that.sortOrder) {
            return false;
        }
        return this.featured == that.featured;
    }

    /**
     * Uses the same fields as equals, in the same order, so equal objects hash alike. Keep both
     * lists in step when adding a field. Integer overflow simply wraps.
     */
    @Override
    public final int hashCode() {
        int result = this.releaseId.hashCode() * 31;
        result = (this.displayName.hashCode() + result) * 31;
        result = (this.versionName.hashCode() + result) * 31;
        result = (java.lang.Long.hashCode(this.versionCode) + result) * 31;
        result = (this.packageName.hashCode() + result) * 31;
        result = (java.lang.Long.hashCode(this.sizeBytes) + result) * 31;
        result = (this.sha256.hashCode() + result) * 31;
        result = (this.signerSha256.hashCode() + result) * 31;
        result = (this.downloadUrl.hashCode() + result) * 31;
        result = (java.lang.Integer.hashCode(this.minSdk) + result) * 31;
        result = (this.branch.hashCode() + result) * 31;
        result = (this.description.hashCode() + result) * 31;
        result = (java.lang.Integer.hashCode(this.sortOrder) + result) * 31;
        return java.lang.Boolean.hashCode(this.featured) + result;
    }

    /**
     * The output includes the download URL and both hashes.
     */
    @Override
    public final String toString() {
        return "Release(id=" + this.releaseId + ", displayName=" + this.displayName + ", versionName=" + this.versionName + ", versionCode=" + this.versionCode + ", packageName=" + this.packageName + ", sizeBytes=" + this.sizeBytes + ", sha256=" + this.sha256 + ", signerSha256=" + this.signerSha256 + ", downloadUrl=" + this.downloadUrl + ", minSdk=" + this.minSdk + ", branch=" + this.branch + ", description=" + this.description + ", sortOrder=" + this.sortOrder + ", featured=" + this.featured + ")";
    }

    /**
     * Also feeds fingerprint() and the active-slot comparison in DownloadProgressUpdater.
     */
    public final String releaseId;
    public final String displayName;
    public final String versionName;
    public final long versionCode;
    public final String packageName;
    /**
     * ReleaseValidator accepts 1 to 1073741824 bytes.
     */
    public final long sizeBytes;
    /**
     * ReleaseValidator requires exactly 64 hex characters, as it does for signerSha256.
     */
    public final String sha256;
    public final String signerSha256;
    public final String downloadUrl;
    /**
     * ReleaseValidator accepts 1 to 10000.
     */
    public final int minSdk;
    public final String branch;
    public final String description;
    public final int sortOrder;
    public final boolean featured;
}
