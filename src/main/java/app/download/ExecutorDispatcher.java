package app.download;

import java.util.concurrent.ExecutorService;

import dispatch.DispatchTask;

public final class ExecutorDispatcher implements L0.l_2 {

   public final int classId;
   
   public final e1.j_2 $call$inlined;

   public ExecutorDispatcher(e1.j_2 call, int i) {
      this.classId = i;
      this.$call$inlined = call;
   }

   @Override
   public final Object g(Object obj) {
      // Every classId takes the same path: the call is handed to the executor wrapped in a
      // DispatchTask(5, ...).
      switch(this.classId) {
         case 0: {
            ExecutorService service = AppComponent.http.a.c();
            service.execute(new DispatchTask(5, this.$call$inlined));
            // Returns right after queueing the task, without waiting for it to run.
            return B0.h_2.a;
         }
         default: {
            ExecutorService service = AppComponent.http.a.c();
            service.execute(new DispatchTask(5, this.$call$inlined));
            return B0.h_2.a;
         }
      }
   }
}
