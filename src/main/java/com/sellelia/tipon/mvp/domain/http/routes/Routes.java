/*
 * Base server address taken from the old routes class, plus the photos endpoint under it.
 */
package com.sellelia.tipon.mvp.domain.http.routes;

public class Routes {

    public static final String SERVER_HTTP = com.sellelia.tipon.old.application.http.Routes.SERVER_HTTP;
    public static final String PHOTOS = SERVER_HTTP + "/photos";

}
