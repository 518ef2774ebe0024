/*
 * Builds and queues Volley HTTP requests through a fluent chain that starts from one process-wide
 * instance. draw stores a config and creates the request queue, and start returns that instance.
 * After that, method, target, the builder setters, response and fire must be called in that order.
 * The builder turns the target into a full URL by prefixing the configured endpoint, records each
 * {name} placeholder so param calls can substitute it, and collects headers, query values and a
 * JSON body. fire fills unset fields with defaults, adds the Authorization header and the query
 * string, then hands everything to a ProjectileRequest on the queue. A Request reads and rewrites
 * its builder's fields directly, so builder settings changed after response still affect fire.
 */
package com.sellelia.tipon.mvp.domain.http.projectile;

import android.support.annotation.NonNull;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.Volley;
import com.sellelia.tipon.mvp.domain.http.projectile.enums.Method;
import com.sellelia.tipon.mvp.domain.http.projectile.enums.Priority;
import com.sellelia.tipon.mvp.domain.http.projectile.observer.ResponseListener;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Es la clase que define el core, se pilla una instance.
 * Lo primero es llamar a {@link Projectile#draw(ProjectileConfig)}
 * y luego ir llamando a {@link Projectile#start()}.
 */
public class Projectile {

    /**
     * Set by draw and returned by start; it stays null until draw runs, which is why start throws
     * before then.
     */
    private static Projectile sInstance;

    /**
     * Header name used both when fire inserts the configured credentials and when headersForLog
     * masks them.
     */
    private final String AUTHORIZATION = "Authorization";

    /**
     * Instance field, so each Projectile that draw creates builds its own queue in the
     * constructor, from the application context of the config's context.
     */
    private RequestQueue sRequestQueue;

    private ProjectileConfig config;

    // Se construye el objeto la primera vez.
    private Projectile(ProjectileConfig config) {
        // A config is required because every builder reads the endpoint, auth and log settings
        // from it.
        if (config == null) {
            throw new IllegalStateException("Config cannot be null");
        }
        this.config = config;

        if (sRequestQueue == null) {
            if (config.getContext() == null) {
                throw new IllegalStateException("Before call init in ProjectileConfig for set context");
            }
            sRequestQueue = Volley.newRequestQueue(config.getContext().getApplicationContext());
        }
    }

    /**
     * LLama al constructor para generar la instance
     * @param config con los datos iniciales del servidor
     */
    public static void draw(ProjectileConfig config) {
        // Each call replaces the previous instance; builders obtained earlier keep the config and
        // queue of the instance that created them, since they are inner classes of it.
        sInstance = new Projectile(config);
    }

    /* Ejecuta la nueva pettición */
    private void addRequest(ProjectileRequest pr) {
        // Only fire calls this, after the defaults and the final URL are in place.
        sRequestQueue.add(pr);
    }

    /**
     * Devolvemos siempre la misma instancia.
     * @return una instance disponible en todo el ciclo de vida de la app.
     */
    public static Projectile start() {
        if (sInstance == null) {
            throw new IllegalStateException("Before call draw Projectile");
        }
        return sInstance;
    }

    /* A continuación seguimos los pasos:
     * - metodo
     * - target
     * - generación de petición/request
     * - fire
     */

    public Target method(Method method) {
        // Returns a fresh Target on every call and keeps nothing on the Projectile, so several
        // chains can be built from one instance.
        if (method == null) {
            throw new IllegalStateException("Method cannot be null");
        }
        return new Target(method);
    }

    /**
     * Intermediate step that only holds the method, so a target must be given before any builder
     * setter is reachable.
     */
    public class Target {

        private Method mMethod;

        public Target(Method method) {
            mMethod = method;
        }

        public ProjectileBuilder target(String target) {
            if (target == null) {
                throw new IllegalStateException("target cannot be null");
            }
            // The builder constructor resolves the URL at once, so a malformed placeholder
            // template fails here rather than at fire.
            return new ProjectileBuilder(target, mMethod);
        }
    }

    public class ProjectileBuilder {

        private Method mMethod;

        private String mUrl;
        /**
         * Keeps the URL as resolved before any param substitution; only the log output reads it,
         * and fire appends the query to it only when logging is on.
         */
        private String oldUrl;

        /**
         * Positions of every '{' and '}' in the resolved URL, paired by order: the i-th '{' goes
         * with the i-th '}'.
         */
        private ArrayList<Integer> indexLeft = new ArrayList<>();
        private ArrayList<Integer> indexRight = new ArrayList<>();

        private Priority mPriority;
        private Object mTag;

        private Map<String, String> mHeaders;
        // Para reconocer los params de la url
        private Map<String, String> mParams;
        /**
         * Query values by key; fire merges in any query already present in the URL and appends all
         * of them.
         */
        private Map<String, String> mQuery;
        /**
         * Starts as an empty object and no setter accepts null, so the body is never null;
         * toString relies on that.
         */
        private JSONObject mBody = new JSONObject();

        private ResponseListener mListener;
        /**
         * Zero in the timeout, retry count or backoff means "not set" and is replaced with a
         * default in fire; all three are ignored when a RetryPolicy is supplied.
         */
        private int mNetworkTimeout;
        private RetryPolicy mRetryPolicy;
        private int mRetryCount;
        private float mBackoffMultiplier;
        private boolean mShouldCache;
        /**
         * True by default; noActiveAuth clears it so fire skips the Authorization header.
         */
        private boolean activeAuth;

        public ProjectileBuilder(String target, Method method) {
            this.mMethod = method;
            this.mNetworkTimeout = 0;
            this.mRetryCount = 0;
            this.mBackoffMultiplier = 0F;
            this.mShouldCache = true;
            this.mHeaders = new HashMap<>();
            this.mParams = new HashMap<>();
            this.mQuery = new HashMap<>();
            this.activeAuth = true;

            // por default seleccionamos esta...
            mHeaders.put("Content-Type", "application/json");

            // builder de la url.
            builderTarget(target);
        }

        private void builderTarget(String target) {
            // Only one leading slash is removed, so a relative target joins the endpoint, which
            // ProjectileConfig.setEndPoint always ends with '/', without a doubled slash.
            if (target.startsWith("/")) {
                target = target.substring(1);
            }

            // Any target beginning with "http" is taken as absolute and used unchanged; anything
            // else is appended to the endpoint, e.g. endpoint "base/" and target "/users/{id}"
            // give "base/users/{id}".
            if (!target.startsWith("http")) {
                String endPoint = config.getEndPoint();
                // Throws when setEndPoint was never called on the config.
                if (endPoint == null || endPoint.equals("")) {
                    throw new IllegalStateException("Before call set endPoint in ProjectileConfig");
                }
                this.mUrl = config.getEndPoint().concat(target);
            } else {
                this.mUrl = target;
            }

            this.oldUrl = mUrl;

            //indexamos los { para los params.
            for (int index = mUrl.indexOf("{");
                 index >= 0;
                 index = mUrl.indexOf("{", index + 1)) {
                this.indexLeft.add(index);
            }

            //indexamos los } para los params.
            for (int index = mUrl.indexOf("}");
                 index >= 0;
                 index = mUrl.indexOf("}", index + 1)) {
                this.indexRight.add(index);
            }

            // chequeamos la integridad, {token} {user_id}
            if (this.indexLeft.size() != this.indexRight.size()) {
                // Only the counts of braces are compared, not their order or nesting.
                throw new IllegalStateException("Url malformed");
            }

            // rellenamos el map
            String key;
            // Example: "a/{x}/b/{y}" gives indexLeft [2, 8] and indexRight [4, 10], so the keys
            // are substring(3, 4) = "x" and substring(9, 10) = "y".
            for (int i = 0; i < this.indexLeft.size(); i++) {
                key = mUrl.substring(this.indexLeft.get(i) + 1, this.indexRight.get(i));
                if (mParams.containsKey(key)) {
                    // A name that appears twice throws, so each placeholder must be unique in the
                    // template.
                    throw new IllegalStateException("Url malformed, two equal values for @params");
                }
                // The value starts as the name, so param can rebuild the "{name}" pattern from it.
                mParams.put(key, key);
            }
        }

        public ProjectileBuilder priority(Priority priority) {
            // Null is allowed here; fire then falls back to NORMAL.
            this.mPriority = priority;
            return this;
        }

        // cabeceras que se envian
        public ProjectileBuilder header(String key, String value) {
            // Null or blank keys or values are ignored silently; a repeated key overwrites the
            // earlier one, including the default Content-Type.
            if (key == null || value == null || key.trim().isEmpty() || value.trim().isEmpty()) {
                return this;
            }

            if (this.mHeaders == null) {
                this.mHeaders = new HashMap<>();
            }
            this.mHeaders.put(key, value);
            return this;
        }

        // añadiendo query a la url.
        public ProjectileBuilder query(String key, boolean value) {
            if (key == null || key.trim().isEmpty()) {
                return this;
            }
            // Primitive values become text here; a repeated key overwrites the earlier value, and
            // fire URL-encodes every value later.
            String v = Boolean.toString(value);
            if (this.mQuery == null) {
                this.mQuery = new HashMap<>();
            }
            this.mQuery.put(key, v);
            return this;
        }

        public ProjectileBuilder query(String key, int value) {
            if (key == null || key.trim().isEmpty()) {
                return this;
            }
            String v = Integer.toString(value);
            if (this.mQuery == null) {
                this.mQuery = new HashMap<>();
            }
            this.mQuery.put(key, v);
            return this;
        }

        public ProjectileBuilder query(String key, long value) {
            if (key == null || key.trim().isEmpty()) {
                return this;
            }
            String v = Long.toString(value);
            if (this.mQuery == null) {
                this.mQuery = new HashMap<>();
            }
            this.mQuery.put(key, v);
            return this;
        }

        public ProjectileBuilder query(String key, float value) {
            if (key == null || key.trim().isEmpty()) {
                return this;
            }
            String v = Float.toString(value);
            if (this.mQuery == null) {
                this.mQuery = new HashMap<>();
            }
            this.mQuery.put(key, v);
            return this;
        }

        public ProjectileBuilder query(String key, double value) {
            if (key == null || key.trim().isEmpty()) {
                return this;
            }
            String v = Double.toString(value);
            if (this.mQuery == null) {
                this.mQuery = new HashMap<>();
            }
            this.mQuery.put(key, v);
            return this;
        }

        public ProjectileBuilder query(String key, String value) {
            // Unlike the primitive overloads, a blank String value is dropped, so an empty query
            // value cannot be set through this method.
            if (key == null || value == null || key.trim().isEmpty() || value.trim().isEmpty()) {
                return this;
            }

            if (this.mQuery == null) {
                this.mQuery = new HashMap<>();
            }
            this.mQuery.put(key, value);
            return this;
        }

        // recategorizamos los params para agregarlos a la url.
        public ProjectileBuilder param(String key, boolean value) {
            if (key == null || key.trim().isEmpty()) {
                return this;
            }
            String v = Boolean.toString(value);

            // Names not present in the template are ignored without error.
            if (mParams.containsKey(key)) {
                // Builds the regex "\{name\}" from the stored map value; replaceAll substitutes
                // every occurrence in the URL.
                String s = "\\{".concat(mParams.get(key)).concat("\\}");
                mUrl = mUrl.replaceAll(s, v);
                // The entry is overwritten with the value, so a later call for the same key builds
                // its pattern from that value rather than the name, and that pattern does not
                // match the already replaced text.
                mParams.put(key, String.valueOf(value));
            }

            return this;
        }

        public ProjectileBuilder param(String key, int value) {
            if (key == null || key.trim().isEmpty()) {
                return this;
            }
            String v = Integer.toString(value);

            if (mParams.containsKey(key)) {
                String s = "\\{".concat(mParams.get(key)).concat("\\}");
                mUrl = mUrl.replaceAll(s, v);
                mParams.put(key, String.valueOf(value));
            }
            return this;
        }

        public ProjectileBuilder param(String key, long value) {
            if (key == null || key.trim().isEmpty()) {
                return this;
            }
            String v = Long.toString(value);

            if (mParams.containsKey(key)) {
                String s = "\\{".concat(mParams.get(key)).concat("\\}");
                mUrl = mUrl.replaceAll(s, v);
                mParams.put(key, String.valueOf(value));
            }
            return this;
        }

        public ProjectileBuilder param(String key, float value) {
            if (key == null || key.trim().isEmpty()) {
                return this;
            }
            // Float.toString can give forms such as "1.0E10", which are inserted as they are.
            String v = Float.toString(value);

            if (mParams.containsKey(key)) {
                String s = "\\{".concat(mParams.get(key)).concat("\\}");
                mUrl = mUrl.replaceAll(s, v);
                mParams.put(key, String.valueOf(value));
            }
            return this;
        }

        public ProjectileBuilder param(String key, double value) {
            if (key == null || key.trim().isEmpty()) {
                return this;
            }
            String v = Double.toString(value);

            if (mParams.containsKey(key)) {
                String s = "\\{".concat(mParams.get(key)).concat("\\}");
                mUrl = mUrl.replaceAll(s, v);
                mParams.put(key, String.valueOf(value));
            }
            return this;
        }

        public ProjectileBuilder param(String key, String value) {
            // Blank text is ignored, so the placeholder stays in the URL as "{name}".
            if (key == null || value == null || key.trim().isEmpty() || value.trim().isEmpty()) {
                return this;
            }

            if (mParams.containsKey(key)) {
                String s = "\\{".concat(mParams.get(key)).concat("\\}");
                // The value is quoted, so '$' or '\' in it are inserted literally.
                mUrl = mUrl.replaceAll(s, Matcher.quoteReplacement(value));
                mParams.put(key, value);
            }
            return this;
        }

        // Añadiendo @ para el body.
        public ProjectileBuilder body(String key, boolean value) {
            if (key == null || key.trim().isEmpty()) {
                return this;
            }
            if (mBody == null) {
                mBody = new JSONObject();
            }
            try {
                // Any JSONException is discarded, so a value that org.json refuses is silently
                // left out of the body.
                mBody.put(key, value);
            } catch (JSONException _e) {
            }
            return this;
        }

        public ProjectileBuilder body(String key, int value) {
            if (key == null || key.trim().isEmpty()) {
                return this;
            }
            if (mBody == null) {
                mBody = new JSONObject();
            }
            try {
                mBody.put(key, value);
            } catch (JSONException _e) {
            }
            return this;
        }

        public ProjectileBuilder body(String key, long value) {
            if (key == null || key.trim().isEmpty()) {
                return this;
            }
            if (mBody == null) {
                mBody = new JSONObject();
            }
            try {
                mBody.put(key, value);
            } catch (JSONException _e) {
            }
            return this;
        }

        public ProjectileBuilder body(String key, float value) {
            if (key == null || key.trim().isEmpty()) {
                return this;
            }
            if (mBody == null) {
                mBody = new JSONObject();
            }
            try {
                mBody.put(key, value);
            } catch (JSONException _e) {
            }
            return this;
        }

        public ProjectileBuilder body(String key, double value) {
            if (key == null || key.trim().isEmpty()) {
                return this;
            }
            if (mBody == null) {
                mBody = new JSONObject();
            }
            try {
                // org.json rejects NaN and infinite numbers with a JSONException, which is
                // swallowed here, so such a key is simply absent from the body.
                mBody.put(key, value);
            } catch (JSONException _e) {
            }
            return this;
        }

        public ProjectileBuilder body(String key, String value) {
            // An empty string is accepted as a body value, unlike in query and param.
            if (key == null || key.trim().isEmpty() || value == null) {
                return this;
            }
            if (mBody == null) {
                mBody = new JSONObject();
            }
            try {
                mBody.put(key, value);
            } catch (JSONException _e) {
            }
            return this;
        }

        public ProjectileBuilder body(String key, JSONObject value) {
            if (key == null || key.trim().isEmpty() || value == null) {
                return this;
            }
            if (mBody == null) {
                mBody = new JSONObject();
            }
            try {
                // The nested object is stored by reference, so later edits to it show up in the
                // body that fire sends.
                mBody.put(key, value);
            } catch (JSONException _e) {
            }
            return this;
        }

        public ProjectileBuilder body(String key, JSONArray value) {
            if (key == null || key.trim().isEmpty() || value == null) {
                return this;
            }
            if (mBody == null) {
                mBody = new JSONObject();
            }
            try {
                mBody.put(key, value);
            } catch (JSONException _e) {
            }
            return this;
        }

        public ProjectileBuilder body(JSONObject json) {
            if (json == null) {
                throw new IllegalStateException("Body cannot be null");
            }
            // Replaces the whole body: keys added earlier with body(key, value) are lost, and keys
            // added afterwards go into the passed object itself.
            this.mBody = json;
            return this;
        }

        // ajustes de la petición principal.
        public ProjectileBuilder timeout(int timeoutMillis) {
            // Milliseconds; 0 keeps the 10 second default from fire, and the value is used only
            // when no RetryPolicy is given.
            this.mNetworkTimeout = timeoutMillis;
            return this;
        }

        // le paso mis ajustes, siendo prácticamente opcional.
        public ProjectileBuilder retryPolicy(RetryPolicy policy) {
            // A policy given here wins over timeout, retryCount and backoffMultiplier, which then
            // have no effect.
            this.mRetryPolicy = policy;
            return this;
        }

        // cuando el timeoutMillis se cumple, volver a intentar.
        public ProjectileBuilder retryCount(int retryCount) {
            // 0 becomes 1 in fire.
            this.mRetryCount = retryCount;
            return this;
        }

        // siendo opcional
        public ProjectileBuilder backoffMultiplier(float backoff) {
            // 0 becomes 1.0 in fire.
            this.mBackoffMultiplier = backoff;
            return this;
        }

        // si la petición debe cachearse.
        public ProjectileBuilder shouldCache(boolean shouldCache) {
            // Defaults to true in the constructor and is passed straight to ProjectileRequest.
            this.mShouldCache = shouldCache;
            return this;
        }

        // Marcamos que esta petición no necesita auth.
        public ProjectileBuilder noActiveAuth() {
            this.activeAuth = false;
            return this;
        }

        // seting final del observer.
        public Request response(ResponseListener listener) {
            // Returns a new Request bound to this builder; a null listener is accepted here and
            // only fails when fire runs.
            this.mListener = listener;
            return new Request();
        }

        // mostramos lo que queremos...
        @Override
        public String toString() {
            // Priority shows null if called before fire() has set a default and no priority()
            // was given.
            return "ProjectileBuilder{"
                    + "\nPreURL='" + oldUrl + '\''
                    + "\nURL='" + mUrl + '\''
                    + ", \nMethod=" + mMethod
                    + ", \nPriority=" + (mPriority == null ? null : mPriority.getValue())
                    + ", \nHeaders=" + headersForLog()
                    + ", \nParams=" + mParams
                    + ", \nQuery=" + mQuery
                    + ", \nBody=" + ProjectileConfig.jsonLog(mBody.toString())
                    + ", \nNetworkTimeout=" + mNetworkTimeout
                    + ", \nRetryPolicy=" + mRetryPolicy
                    + ", \nRetryCount=" + mRetryCount
                    + ", \nBackoffMultiplier=" + mBackoffMultiplier
                    + ", \nShouldCache=" + mShouldCache
                    + ", \nactiveAuth=" + activeAuth
                    + '}';
        }

        // copia de las cabeceras con la autorización oculta.
        private Map<String, String> headersForLog() {
            if (mHeaders == null) {
                return null;
            }
            // Works on a copy, so masking never alters the headers that are sent.
            Map<String, String> headers = new HashMap<>(mHeaders);
            if (headers.containsKey(AUTHORIZATION)) {
                headers.put(AUTHORIZATION, "****");
            }
            return headers;
        }

        private void showLog() {
            // Called after the request is queued, so the output shows the defaults, the auth
            // header (masked) and the final URL.
            if (config.isActiveLog()) {
                Log.d(config.getTAG(), toString());
            }
        }

        /**
         * Last step of the chain; it has no state of its own and reads and writes the enclosing
         * builder's fields.
         */
        public class Request {

            // se rellenan los valores que no se setearon + toda la logíca, se bala?
            public void fire() {
                // Must run first: it rejects a missing listener and fills mPriority and
                // mRetryPolicy, which the constructor call below dereferences and passes on.
                initEmptyFieldsWithDefaultValues();
                addRequest(new ProjectileRequest(
                        mMethod.getValue(),
                        mUrl,
                        mBody,
                        mHeaders,
                        mListener,
                        getPriority(mPriority.getValue()),
                        mRetryPolicy,
                        mTag,
                        mShouldCache,
                        config.isActiveLog(),
                        config.getTAG()));
                showLog();
            }

            private com.android.volley.Request.Priority getPriority(int priorityValue) {
                // Maps the app's Priority to Volley's by comparing numeric values; any value other
                // than LOW, NORMAL or HIGH becomes IMMEDIATE.
                return priorityValue == Priority.LOW.getValue() ? com.android.volley.Request.Priority.LOW :
                        priorityValue == Priority.NORMAL.getValue() ? com.android.volley.Request.Priority.NORMAL :
                                priorityValue == Priority.HIGH.getValue() ? com.android.volley.Request.Priority.HIGH :
                                        com.android.volley.Request.Priority.IMMEDIATE;
            }

            private void initEmptyFieldsWithDefaultValues() {
                if (mListener == null) {
                    throw new IllegalStateException("You must set a response listener before you fire your request!");
                }
                if (mUrl == null || mUrl.equals("")) {
                    throw new IllegalStateException("Your target url cannot be null for the request");
                }
                if (mMethod == null) {
                    mMethod = Method.GET;
                }
                if (mPriority == null) {
                    mPriority = Priority.NORMAL;
                }
                if (mTag == null) {
                    // Applies only when the tag field is still null, which is the case unless it
                    // was assigned elsewhere.
                    mTag = generator();
                }
                if (mNetworkTimeout == 0) {
                    mNetworkTimeout = 10 * 1000; // 10 seg
                }
                if (mRetryCount == 0) {
                    mRetryCount = 1;
                }
                if (mBackoffMultiplier == 0f) {
                    mBackoffMultiplier = 1f;
                }
                if (mRetryPolicy == null) {
                    // Example: with nothing set, the policy gets a 10000 ms timeout, 1 retry and
                    // backoff 1.0.
                    mRetryPolicy = new DefaultRetryPolicy(mNetworkTimeout, mRetryCount, mBackoffMultiplier);
                }
                // metiendo el token grategui grategui... (autorización)
                String auth = config.getDefaultAuth();
                // A null or empty auth from the config adds nothing; otherwise it overwrites any
                // Authorization header set through header().
                if (activeAuth && auth != null && !auth.isEmpty()) {
                    mHeaders.put(AUTHORIZATION, auth);
                }
                //montando la url en caso de querys
                mUrl = addQueryParams(mUrl, mQuery);
                if (config.isActiveLog()) {
                    // Runs after mUrl is rebuilt, so mQuery already holds the entries read from
                    // mUrl's own query as well as oldUrl's.
                    oldUrl = addQueryParams(oldUrl, mQuery);
                }
            }

            /* Codea y suma la Query a la url, para posible GET
             *
             * @param url   like this:  protocol : / / host : port / path / : path / ? param './'
             * @param query to join
             * @return the URL with the query params
             */
            private String addQueryParams(@NonNull String url, @NonNull Map<String, String> query) {
                boolean isFirst = true;
                // The delimiter text is a backslash and '?', each a separate separator; only the
                // first token (the base) and the second (the existing query) are used, so text
                // after a further separator is dropped.
                StringTokenizer stUrl = new StringTokenizer(url, "\\?");
                // Precondition: url must contain a character other than '?' or '\', or nextToken
                // throws NoSuchElementException.
                url = stUrl.nextToken();

                // nos dedicamos a rellenar otra vez el Map.
                if (stUrl.hasMoreTokens()) {
                    // Existen a=b&c=d&e=f en la url...
                    String tmp = stUrl.nextToken();
                    // Empty pairs, as in "a=1&&b=2", are skipped by the tokenizer.
                    StringTokenizer st = new StringTokenizer(tmp, "&");

                    while (st.hasMoreTokens()) {
                        String aux = st.nextToken();
                        // A bare "a" or "a=" gets an empty value, and "a=b=c" keeps only "b".
                        StringTokenizer stTmp = new StringTokenizer(aux, "=");

                        String key = stTmp.nextToken();
                        String value = stTmp.hasMoreTokens() ? decodeQueryValue(stTmp.nextToken()) : "";

                        // Values given through query() win, because a URL entry is added only when
                        // its key is absent; e.g. URL "base/u?a=1&b=2" with query b=5 yields a=1
                        // and b=5.
                        if (!query.containsKey(key)) {
                            query.put(key, value);
                        }
                    }
                }
                // habiendo rellenado, a la carpeta con ello
                for (Map.Entry<String, String> pair : query.entrySet()) {
                    try {
                        // The first pair gets '?' and the rest get '&', since any original query
                        // was cut off above.
                        url += isFirst ? "?" : "&";
                        // Values from the URL were decoded when read, so every value is encoded
                        // once here. Keys are not encoded.
                        url += pair.getKey() + "=" + URLEncoder.encode(pair.getValue(), "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        // UTF-8 is a charset every Java platform supports; if encoding did fail,
                        // the separator would stay appended without its pair.
                        e.printStackTrace();
                    }
                    isFirst = false;
                }
                return url;
            }

            // Decodifica un valor de la url; si no es válido se deja tal cual.
            private String decodeQueryValue(String value) {
                try {
                    // URLDecoder turns '+' into a space and %XX into bytes; e.g. "x%20y" becomes
                    // "x y", which the encoder later writes back as "x+y".
                    return URLDecoder.decode(value, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    return value;
                } catch (IllegalArgumentException e) {
                    // Malformed escapes such as "%zz" raise IllegalArgumentException; the raw text
                    // is kept and later encoded to "%25zz".
                    return value;
                }
            }

            // Se usa como tag de la request.
            private String generator() {
                // Uses the millisecond clock only, so two requests fired in the same millisecond
                // get the same tag.
                return "REQUEST-" + System.currentTimeMillis();
            }
        }
    }
}
