package com.daltetra.dip.io;

import com.daltetra.dip.kernels.DSSKernelBase;

import java.io.File;
import java.io.IOException;

/** A Python kernel that owns its link: callers send it requests through execute once started. */
public abstract class SimplePythonKernel extends DSSKernelBase {
    private final ResponderKernelLink link;

    protected SimplePythonKernel(ResponderKernelLink link, File workDir, boolean quiet) {
        super(link, workDir, quiet);
        this.link = link;
    }

    /** Same as ResponderKernelLink.execute on the kernel's link. */
    public <T> T execute(Object request, Class<T> responseClass, String errorMessage) throws IOException {
        return link.execute(request, responseClass, errorMessage);
    }

    protected ResponderKernelLink getLink() {
        return link;
    }
}
