/*
 * Ignores its argument, wraps the stored Call in a DispatchTask, hands it to the executor of the
 * shared HTTP client's dispatcher, and returns Unit.
 */
package app.download;

import java.util.concurrent.ExecutorService;

import dispatch.DispatchTask;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import okhttp3.Call;

public final class ExecutorDispatcher implements Function1<Object, Object> {

   public final int classId;
   
   public final Call call;

   public ExecutorDispatcher(Call call, int classId) {
      this.classId = classId;
      this.call = call;
   }

   @Override
   public final Object invoke(Object obj) {
      // Both branches do the same work, so the value of classId does not change the result.
      switch(this.classId) {
         case 0: {
            ExecutorService service = HttpDefaults.client.dispatcher().executorService();
            service.execute(new DispatchTask(5, this.call));
            return Unit.INSTANCE;
         }
         default: {
            ExecutorService service = HttpDefaults.client.dispatcher().executorService();
            service.execute(new DispatchTask(5, this.call));
            return Unit.INSTANCE;
         }
      }
   }
}
