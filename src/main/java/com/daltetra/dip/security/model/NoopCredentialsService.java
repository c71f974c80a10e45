package com.daltetra.dip.security.model;

/** Per-user credentials: the API node has no users, so none are stored. */
public class NoopCredentialsService {
}
