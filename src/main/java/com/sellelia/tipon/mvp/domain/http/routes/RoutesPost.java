package com.sellelia.tipon.mvp.domain.http.routes;

/**
 * Relative POST paths with no host. The two contacts paths end in a slash, so a further path
 * segment can be added straight after them without a separator.
 */
public class RoutesPost {

    public static final String RESET_PASSWORD = "/users/forgotpass";
    public static final String USER_REGISTER = "/register";
    public static final String LOGIN = "/login";
    public static final String ERROR_MANAGER = "/errors/android";
    public static final String CONTACTS_ACTION = "/contacts/";

    public static final String CONTACTS_ACTION_TRANSACTION = "/contacts/transactions/";
}
