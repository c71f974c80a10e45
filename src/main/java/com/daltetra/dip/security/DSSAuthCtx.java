package com.daltetra.dip.security;

/** Who an operation acts for; on the API node, the node itself. */
public class DSSAuthCtx extends AuthCtx {
    /** The node acting for no user. */
    public static DSSAuthCtx newNone() {
        return new DSSAuthCtx();
    }
}
