package com.sellelia.tipon.mvp;

import android.app.Application;

import com.sellelia.tipon.mvp.domain.http.projectile.Projectile;
import com.sellelia.tipon.mvp.domain.http.projectile.ProjectileConfig;
import com.sellelia.tipon.mvp.domain.http.routes.Routes;
import com.sellelia.tipon.old.utils.shared.PreferencesManager;

/**
 * Application base. It draws Projectile once, against the server's endpoint, with the stored
 * access token as its default Bearer authorization. setBearer refreshes that authorization after a
 * login has stored a new token; requests fired afterwards carry it.
 */
public class App extends Application {

    private ProjectileConfig projectileConfig;

    @Override
    public void onCreate() {
        super.onCreate();
        projectileConfig = ProjectileConfig.go()
                .init(this)
                .setEndPoint(Routes.SERVER_HTTP);
        setBearer();
        Projectile.draw(projectileConfig);
    }

    /**
     * Projectile keeps this config object, so the new authorization applies without drawing again.
     * Without a stored token no Authorization header is added.
     */
    public void setBearer() {
        String token = new PreferencesManager(this).getDeprecatedToken();
        projectileConfig.defaultAuthStrategy(token == null || token.trim().isEmpty() ? null : "Bearer " + token);
    }
}
