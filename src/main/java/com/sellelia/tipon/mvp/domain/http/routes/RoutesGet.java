/*
 * Relative GET paths with a leading slash and no host. Segments in braces, such as {user}, {email}
 * and {uid}, are placeholders that are not replaced here, so they must be filled in before a path
 * is requested.
 */
package com.sellelia.tipon.mvp.domain.http.routes;

public class RoutesGet {

    public static final String VERSION = "/version/android";
    public static final String USER_EXITS = "/users/username/{user}/available";
    public static final String EMAIL_EXITS = "/users/email/{email}/available";
    public static final String PROFILE = "/users/self";
    public static final String LOGINFACEBOOK = "/login/facebook";
    public static final String PERSONAL_INFO = "/users/profile/personal_info";
    public static final String TOP_LIST = "/contacts/top-list";
    public static final String PREVIEW_IMAGES_PROFILE = "/users/{uid}/galleries/name/general/medias";
}
