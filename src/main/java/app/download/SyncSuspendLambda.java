package app.download;

/**
 * Coroutine body that makes one progress report for $release through this$0.
 */
public final class SyncSuspendLambda extends G0.i_2 implements L0.p_2 {

   public final SlotInfo $release;

   public final ProgressReporter this$0;

   public SyncSuspendLambda(ProgressReporter progressReporter, SlotInfo slotInfo,
      E0.d_2 continuation) {
      super(continuation);
      this.this$0 = progressReporter;
      this.$release = slotInfo;
   }

   @Override
   public final Object d(Object coroutineScope, Object continuation) {
      // Each call builds a new instance through h and runs its body at once.
      return ((SyncSuspendLambda) h((E0.d_2) continuation, coroutineScope)).i(B0.h_2.a);
   }

   @Override
   public final E0.d_2 h(E0.d_2 continuation, Object obj) {
      return new SyncSuspendLambda(this.this$0, this.$release, continuation);
   }

   @Override
   public final Object i(Object obj) {
      i1.l_2.S(obj);
      // Passes sizeBytes for both arguments, so a 5000000-byte release is reported as 5000000 of
      // 5000000.
      this.this$0.report(new Long(this.$release.sizeBytes), new Long(
         this.$release.sizeBytes));
      return B0.h_2.a;
   }
}
