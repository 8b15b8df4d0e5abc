package app.download;

import G0.c_2;
import H.d_2;

public final class ResumeContinuation extends c_2 {
    public Object L$0;
    public Object L$1;
    public Object result;
    public int label;
    public final d_2 this$0;

    public ResumeContinuation(d_2 owner, c_2 completion) {
        super(completion);
        this.this$0 = owner;
    }

    @Override
    public final Object i(Object obj) {
        this.result = obj;
        // Stores the resumed result and sets label's top bit before passing this continuation back
        // to the owner.
        this.label |= Integer.MIN_VALUE;
        return this.this$0.E(null, this);
    }
}
