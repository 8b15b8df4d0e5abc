/*
 * Continuation used by CoroutineBody.execute. It keeps two saved locals, the last result and a
 * state label between suspensions. When resumed, it records the result, sets the sign bit of label
 * and calls execute again with itself.
 */
package app.download;

import coroutine.CoroutineBody;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ResumeContinuation extends ContinuationImpl {
    public Object L$0;
    public Object L$1;
    public Object result;
    public int label;
    public final CoroutineBody owner;

    public ResumeContinuation(CoroutineBody owner, Continuation<Object> completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.owner.execute(null, this);
    }
}
