/*
 * Runnable that cancels the held OkHttp Call when an executor runs it, so the cancel happens on
 * that executor's thread rather than the caller's.
 */
package dispatch;

import okhttp3.Call;

/**
 * Work that ExecutorDispatcher queues on OkHttp's executor: it cancels the call there, off the
 * thread that asked for the cancel.
 */
public final class DispatchTask implements Runnable {
    public final int classId;
    public final Call call;

    public DispatchTask(int classId, Call call) {
        this.classId = classId;
        this.call = call;
    }

    @Override
    public final void run() {
        call.cancel();
    }
}
