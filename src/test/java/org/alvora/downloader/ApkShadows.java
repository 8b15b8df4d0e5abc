/*
 * Robolectric shadows that let PackageManager.getPackageArchiveInfo check real APK signatures on
 * the host JVM. One replaces how the memory-mapped data source feeds bytes to a digester; the
 * other is an empty SigningInfo shadow.
 */
package org.alvora.downloader;

import android.content.pm.SigningInfo;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Host shadows, Robolectric's own limits and not the app's: with them getPackageArchiveInfo reads
 * real v2/v3 APK signatures (see ../shared/build-notes.md).
 */
final class ApkShadows {

    /** The real class calls a JDK-private DirectByteBuffer constructor; this reads the bytes through a FileChannel. */
    @Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
    public static class MemoryMappedFileDataSource {
        @RealObject
        Object real;

        @Implementation
        protected void feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") Object md, long offset, int size) throws Exception {
            FileChannel channel = new FileInputStream((FileDescriptor) field("mFd")).getChannel();
            ByteBuffer buffer = ByteBuffer.allocate(size);
            // Reading starts at the source's own file position plus the requested offset. The
            // positional read leaves the channel's position unchanged, and the loop stops when the
            // buffer is full or the file ends, so a short file feeds fewer than size bytes after
            // the flip.
            long position = (Long) field("mFilePosition") + offset;
            while (buffer.hasRemaining() && channel.read(buffer, position + buffer.position()) >= 0) {
                // reading on
            }
            buffer.flip();
            // DataDigester is not in the public SDK, so it is loaded through the digester's own
            // class loader and called reflectively.
            Method consume = md.getClass().getClassLoader().loadClass("android.util.apk.DataDigester").getDeclaredMethod("consume", ByteBuffer.class);
            consume.setAccessible(true);
            consume.invoke(md, buffer);
        }

        /**
         * Reads a private field declared directly on the real object's runtime class.
         */
        private Object field(String name) throws Exception {
            Field field = real.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(real);
        }
    }

    /** Lets the real SigningInfo answer getApkContentsSigners(). */
    @Implements(SigningInfo.class)
    public static class RealSigningInfo {
    }
}
