package com.sellelia.tipon.mvp.domain.http.routes;

/**
 * Relative PUT paths; {uid_transactions} is a placeholder that is not replaced here.
 */
public class RoutesPut {

    public static final String RESEND_CONFIRMATION_EMAIL = "/send-mail";

    public static final String CONTACTS_ACTION_BUY = "/contacts/transactions/{uid_transactions}/committed";
}
