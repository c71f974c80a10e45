"""Python side of the API node: the modules its kernels run."""
