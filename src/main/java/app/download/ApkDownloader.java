/*
 * Connects an OkHttp callback to a suspended coroutine that waits for a downloaded APK file.
 * onResponse checks the status, the body and its declared length against release.sizeBytes. It
 * then copies the body in 32 KiB chunks, polls the continuation for cancellation, and posts
 * throttled progress to the handler thread. After both streams close it verifies and renames the
 * file. onFailure handles transport errors by wrapping the cause in a new IOException, and both
 * callbacks resume the continuation only while it is active.
 */
package app.download;

import android.content.Context;
import android.os.Handler;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CancellationException;

import installer.ReleaseInstaller;
import kotlin.ResultKt;
import kotlin.io.CloseableKt;
import kotlinx.coroutines.CancellableContinuation;
import kotlinx.coroutines.CompletableJob;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Streams the response body into partialFile, then verifies it, renames it to targetFile and resumes
 * the continuation with targetFile. Every path completes downloadJob at the end.
 */
public final class ApkDownloader implements Callback {

   /**
    * Holds the bytes while they arrive and is deleted on every outcome of both callbacks.
    */
   public final File partialFile;

   /**
    * Its isActive state doubles as the cancellation signal, polled during the copy and around
    * verification.
    */
   public final CancellableContinuation<? super File> continuation;

   public final CompletableJob downloadJob;

   /**
    * Exists only after the rename, and onResponse deletes it whenever success stays false.
    */
   public final File targetFile;

   /**
    * sizeBytes is both the expected declared length and the upper bound on bytes read, and the
    * release also goes to verification and to each progress update.
    */
   public final SlotInfo release;

   public final Context context;

   public final Handler handler;

   public final ProgressReporter reporter;

   public ApkDownloader(File partialFile, CancellableContinuation<? super File> continuation, CompletableJob downloadJob,
      File targetFile, SlotInfo release, Context context, Handler handler, ProgressReporter reporter) {
      this.partialFile = partialFile;
      this.continuation = continuation;
      this.downloadJob = downloadJob;
      this.targetFile = targetFile;
      this.release = release;
      this.context = context;
      this.handler = handler;
      this.reporter = reporter;
   }

   @Override
   public final void onResponse(Call call, Response response) {
      // Read in the outer finally to decide whether targetFile is deleted.
      boolean success = false;
      try {
         Throwable responseFailure = null;
         try {
            int code = response.code();
            // Any status outside 200–299, such as 304 or 404, fails here before the body is read,
            // and the message carries the code.
            if (!(200 <= code && code < 300)) {
               throw new IOException("\u0e14\u0e32\u0e27\u0e19\u0e4c\u0e42\u0e2b\u0e25\u0e14\u0e44\u0e21\u0e48\u0e2a\u0e33\u0e40\u0e23\u0e47\u0e08 (HTTP " + code + ")");
            }
            ResponseBody responseBody = response.body();
            if (responseBody == null) {
               throw new IOException("\u0e15\u0e49\u0e19\u0e17\u0e32\u0e07\u0e44\u0e21\u0e48\u0e2a\u0e48\u0e07\u0e44\u0e1f\u0e25\u0e4c APK");
            }
            long contentLength = responseBody.contentLength();
            long expectedSize = release.sizeBytes;
            // contentLength is -1 when the server sends no length, so this check runs only for a
            // known length: a declared 5000 against an expected 4096 fails before the file is
            // opened, while an unknown length relies on the byte count in the loop.
            if (contentLength >= 0L && responseBody.contentLength() != expectedSize) {
               throw new IOException("\u0e02\u0e19\u0e32\u0e14\u0e44\u0e1f\u0e25\u0e4c\u0e08\u0e32\u0e01\u0e15\u0e49\u0e19\u0e17\u0e32\u0e07\u0e44\u0e21\u0e48\u0e15\u0e23\u0e07\u0e01\u0e31\u0e1a\u0e23\u0e32\u0e22\u0e01\u0e32\u0e23");
            }
            InputStream inputStream = responseBody.byteStream();
            Throwable inputFailure = null;
            try {
               BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(
                  new FileOutputStream(partialFile), 32768);
               // Recording the failure lets closeFinally attach a close error as suppressed
               // instead of hiding the original exception.
               Throwable outputFailure = null;
               try {
                  byte[] buffer = new byte[32768];
                  long written = 0L;
                  long lastReport = 0L;
                  while (true) {
                     // Polled before every read, so a cancellation stops the copy within one
                     // chunk.
                     if (!continuation.isActive()) {
                        throw new CancellationException("\u0e22\u0e01\u0e40\u0e25\u0e34\u0e01\u0e14\u0e32\u0e27\u0e19\u0e4c\u0e42\u0e2b\u0e25\u0e14");
                     }
                     int read = inputStream.read(buffer);
                     if (read < 0) {
                        break;
                     }
                     written += (long) read;
                     // Checked before writing, so no byte past the limit reaches the file; the
                     // limit is the smaller of expectedSize and 1073741824 (1 GiB), so with
                     // expectedSize 10000 a running total of 10001 throws here.
                     if (written > expectedSize || written > 1073741824L) {
                        throw new IOException("\u0e02\u0e19\u0e32\u0e14\u0e44\u0e1f\u0e25\u0e4c\u0e40\u0e01\u0e34\u0e19\u0e17\u0e35\u0e48\u0e23\u0e30\u0e1a\u0e38\u0e43\u0e19\u0e23\u0e32\u0e22\u0e01\u0e32\u0e23");
                     }
                     bufferedOutputStream.write(buffer, 0, read);
                     long nanoTime = System.nanoTime();
                     // Progress is posted at most every 120 ms, and always for the final chunk.
                     if (nanoTime - lastReport >= 120000000L || written == expectedSize) {
                        // Progress goes to the handler's thread, so the reporter is never called
                        // on the network thread.
                        handler.post(new VersionInfo(continuation, reporter, written, release));
                        lastReport = nanoTime;
                     }
                  }
               } catch (Throwable th) {
                  outputFailure = th;
                  throw th;
               } finally {
                  CloseableKt.closeFinally(bufferedOutputStream, outputFailure);
               }
            } catch (Throwable th) {
               inputFailure = th;
               throw th;
            } finally {
               CloseableKt.closeFinally(inputStream, inputFailure);
            }
            // Both streams are closed at this point, so verification sees the whole file.
            // Cancellation is checked again before and after verification.
            if (!continuation.isActive()) {
               throw new CancellationException("\u0e22\u0e01\u0e40\u0e25\u0e34\u0e01\u0e14\u0e32\u0e27\u0e19\u0e4c\u0e42\u0e2b\u0e25\u0e14");
            }
            // Any exception from verification takes the same failure path, which deletes the file.
            ReleaseInstaller.verify(context, partialFile, release);
            if (!continuation.isActive()) {
               throw new CancellationException("\u0e22\u0e01\u0e40\u0e25\u0e34\u0e01\u0e14\u0e32\u0e27\u0e19\u0e4c\u0e42\u0e2b\u0e25\u0e14");
            }
            // renameTo reports failure by returning false rather than throwing, hence the explicit
            // check.
            if (!partialFile.renameTo(targetFile)) {
               throw new IOException("\u0e08\u0e31\u0e14\u0e40\u0e01\u0e47\u0e1a\u0e44\u0e1f\u0e25\u0e4c APK \u0e44\u0e21\u0e48\u0e2a\u0e33\u0e40\u0e23\u0e47\u0e08");
            }
            // Set before the result is delivered, so targetFile is kept even if resuming throws.
            success = true;
            continuation.resumeWith(targetFile);
         } catch (Throwable th) {
            responseFailure = th;
            throw th;
         } finally {
            // The response is closed only after the result has been delivered or an exception
            // recorded.
            CloseableKt.closeFinally(response, responseFailure);
         }
      } catch (Exception e) {
         // Failures, including the CancellationException thrown above, are reported only while the
         // continuation is still active. Errors that are not Exceptions skip this and pass on after
         // the cleanup.
         if (continuation.isActive()) {
            // createFailure wraps the exception so that the waiting coroutine receives it as a
            // thrown failure.
            continuation.resumeWith(ResultKt.createFailure(e));
         }
      } finally {
         // On failure this removes partial data; after a successful rename the file is already
         // gone and nothing is removed.
         partialFile.delete();
         if (!success) {
            targetFile.delete();
         }
         // Runs on every outcome, so whoever waits on downloadJob is always released.
         downloadJob.complete();
      }
   }

   @Override
   public final void onFailure(Call call, IOException iOException) {
      try {
         partialFile.delete();
         if (continuation.isActive()) {
            // The transport exception is kept as the cause of the new one.
            continuation.resumeWith(ResultKt.createFailure(new IOException(
               "\u0e14\u0e32\u0e27\u0e19\u0e4c\u0e42\u0e2b\u0e25\u0e14\u0e44\u0e21\u0e48\u0e2a\u0e33\u0e40\u0e23\u0e47\u0e08 \u0e01\u0e23\u0e38\u0e13\u0e32\u0e15\u0e23\u0e27\u0e08\u0e2d\u0e34\u0e19\u0e40\u0e17\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e47\u0e15\u0e41\u0e25\u0e49\u0e27\u0e25\u0e2d\u0e07\u0e43\u0e2b\u0e21\u0e48", iOException)));
         }
      } finally {
         downloadJob.complete();
      }
   }
}
