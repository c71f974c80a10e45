package com.daltetra.dip.security.tickets;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.util.SecretKeyGenerator;

/** The API node acts for no user: one ticket, drawn at start, for every caller. */
public class SingleTicketService implements APITicketService {
    /**
     * Drawn once per instance: every caller gets the same ticket, and a new instance draws
     * another.
     */
    private final String ticket = SecretKeyGenerator.generate(32);

    @Override
    public String createTicket(AuthCtx authCtx, String projectKey, String usage) {
        return ticket;
    }
}
