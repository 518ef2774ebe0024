package com.sellelia.tipon.mvp.domain.http.routes;

public class Routes {

    /**
     * No trailing slash; each route path begins with one.
     */
    public static final String SERVER_HTTP = "https://api.service.example/api";
    public static final String PHOTOS = "https://api.service.example/api/photos";

}
