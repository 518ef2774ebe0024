package com.sellelia.tipon.mvp.domain.http.projectile;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Guarda datos muy necesarios para su uso.
 * <p>
 * 1. Context.
 * 2. EndPoint.
 * 3. CredencialesOAuth.
 * </p>
 * Se entrega a {@link Projectile#draw(ProjectileConfig)}.
 * ¿Vamos a ponernos a hacer peticiones?
 *
 */
public class ProjectileConfig {

    /**
     * This is the default tag, which log(boolean, String) can replace per config.
     */
    public static final String FINALTAG = "ProjectileLOG";
    private static final int JSON_INDENT = 4;
    private String TAG;

    private Context context;
    private String endPoint;
    private String defaultAuth; // solo usamos 1 OAuth, identificamos nuestro client
    private boolean activeLog;  // aquí definitivamente escribimos los logs en el logcat

    // Por defecto, se lía parda sin presentación
    private ProjectileConfig() {
        TAG = FINALTAG;
    }

    // Mejor no se rulle con el consturctor de arriba.
    public static ProjectileConfig go() {
        // This is the only way to create a config, and the constructor sets the default tag.
        return new ProjectileConfig();
    }

    // Nuevo nivel de la piramide
    public ProjectileConfig up() {
        // Returns the same object, so it has no effect on the chain.
        return this;
    }

    // casi obligatorio para lanzar peticiones.
    public ProjectileConfig init(Context context) {
        if (context == null) {
            throw new IllegalStateException("context cannot be null");
        }
        // The context is stored as given, and Projectile only uses its application context.
        this.context = context;
        return this;
    }

    // casi prácticamente llamada antes del middleware...
    public ProjectileConfig setEndPoint(String endPoint) {
        if (endPoint == null || endPoint.trim().isEmpty()) {
            throw new IllegalStateException("EndPoint cannot be null or empty");
        }

        endPoint = endPoint.trim();

        if (!endPoint.endsWith("/")) {
            endPoint += "/";
        }

        this.endPoint = endPoint;
        return this;
    }

    // esencial para poder crear el header con algún oAuth que se registre.
    public ProjectileConfig defaultAuthStrategy(String defaultAuth) {
        // Blank becomes "", which fire() treats as no auth. Any other value is sent verbatim as
        // the Authorization header.
        if (defaultAuth == null || defaultAuth.trim().isEmpty()) {
            this.defaultAuth = "";
        } else {
            this.defaultAuth = defaultAuth;
        }
        return this;
    }

    // inciar un log personalizado para cada petición.
    public ProjectileConfig log(boolean log) {
        activeLog = log;
        return this;
    }

    public ProjectileConfig log(boolean log, String tag) {
        activeLog = log;
        // A blank tag keeps the previous one.
        if (tag != null && !tag.trim().isEmpty()) {
            TAG = tag;
        }
        return this;
    }

    public String getTAG() {
        return TAG;
    }

    public Context getContext() {
        return context;
    }

    public String getEndPoint() {
        return endPoint;
    }

    public String getDefaultAuth() {
        return defaultAuth;
    }

    public boolean isActiveLog() {
        return activeLog;
    }

    public static String jsonLog(String json) {
        String string = "Empty/Null json content";
        // Text not starting with '{' or '[' is returned unchanged. A parse error returns the
        // message followed by the raw text.
        if (TextUtils.isEmpty(json)) {
            return string;
        }
        try {
            if (json.startsWith("{")) {
                JSONObject jsonObject = new JSONObject(json);
                string = jsonObject.toString(JSON_INDENT);
            } else if(json.startsWith("[")) {
                JSONArray jsonArray = new JSONArray(json);
                string = jsonArray.toString(JSON_INDENT);
            } else {
                string = json;
            }
        } catch (final JSONException e) {
            string = e.getMessage() + "\n" + json;
        }
        return string;
    }

    @Override
    public String toString() {
        return "ProjectileConfig{" +
                "TAG='" + TAG + '\'' +
                ", context=" + context +
                ", endPoint='" + endPoint + '\'' +
                ", defaultAuth='" + defaultAuth + '\'' +
                ", activeLog=" + activeLog +
                '}';
    }
}
