package com.daltetra.dip.security;

/** Who an operation acts for. */
public class AuthCtx {
}
