package com.daltetra.dip.security.tickets;

import com.daltetra.dip.security.AuthCtx;

/** Gives the child processes a ticket that identifies what they act for. */
public interface APITicketService {
    /**
     * Implementations may ignore authCtx, projectKey and usage; see SingleTicketService.
     */
    String createTicket(AuthCtx authCtx, String projectKey, String usage);
}
