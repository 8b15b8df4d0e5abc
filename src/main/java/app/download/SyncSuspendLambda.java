package app.download;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

/**
 * Coroutine body that makes one progress report for the release through the reporter.
 */
public final class SyncSuspendLambda extends SuspendLambda implements Function2<Object, Object, Object> {

   public final SlotInfo release;

   public final ProgressReporter reporter;

   public SyncSuspendLambda(ProgressReporter reporter, SlotInfo release,
      Continuation continuation) {
      super(2, continuation);
      this.reporter = reporter;
      this.release = release;
   }

   @Override
   public final Object invoke(Object coroutineScope, Object continuation) {
      // Each call builds a new instance through create and runs its body at once.
      return ((SyncSuspendLambda) create(coroutineScope, (Continuation<?>) continuation)).invokeSuspend(Unit.INSTANCE);
   }

   @Override
   public final Continuation create(Object obj, Continuation<?> continuation) {
      return new SyncSuspendLambda(this.reporter, this.release, continuation);
   }

   @Override
   public final Object invokeSuspend(Object obj) {
      ResultKt.throwOnFailure(obj);
      // Passes sizeBytes for both arguments, so a 5000000-byte release is reported as 5000000 of
      // 5000000.
      this.reporter.invoke(this.release.sizeBytes, this.release.sizeBytes);
      return Unit.INSTANCE;
   }
}
