package com.daltetra.dip.server.services;

/** Transactions on the node's configuration files. The API node registers it; no member of it is used here. */
public class DKUTransactionService {
}
