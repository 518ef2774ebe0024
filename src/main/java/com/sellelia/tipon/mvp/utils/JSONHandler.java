/*
 * Gives position-based and key-based access to org.json data by building handlers for nested
 * values and registering them by tag. A caller maps a top-level key first. It can then map a key
 * or array index inside that tag under a new tag, and finally read scalar or nested values by tag
 * and key, or by tag and position. An array is wrapped in a fresh JSONObject under a fixed key and
 * flagged, so that position methods can recover it. Each read reports success through the
 * JSONValue hasValue flag. Naming a tag before it is mapped gives false or hasValue false.
 */
package com.sellelia.tipon.mvp.utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Wraps one JSONObject and keeps a flat map of named sub-handlers. Callers register nested values
 * with map() and then read them by tag. Reads return a JSONValue instead of throwing.
 */
public class JSONHandler {
    /**
     * Key under which an array-backed handler stores its JSONArray inside its wrapper object,
     * because a handler only wraps objects. Position methods and getMappedJSONArray fetch the
     * array back through this key.
     */
    private static final String jsonArrayKey = "JSONHandlerArray";
    /**
     * True only for handlers built by the private array constructor. It gates the position-based
     * map and read methods, and the copy constructor does not carry it over.
     */
    private boolean isJsonArray = false;
    /**
     * Every map method writes into the map of the handler it is called on, never into a child's
     * map. So tags from any depth sit in this one map, and reusing a tag replaces the earlier
     * entry.
     */
    private Map<String, JSONHandler> map = new HashMap<>();
    private JSONObject jsonObject;

    public JSONHandler(){
        this.jsonObject = new JSONObject();
    }

    /**
     * Shares the other handler's JSONObject by reference and starts with an empty tag map and
     * isJsonArray false. The tag-based getters rely on this to read a mapped object by key.
     */
    public JSONHandler(JSONHandler jsonHandler){
        this.jsonObject = jsonHandler.jsonObject;
    }

    /**
     * For example, [1,2] becomes {jsonArrayKey: [1,2]} with isJsonArray set. A failed put is only
     * printed, which leaves the wrapper empty.
     */
    private JSONHandler(JSONArray jsonArray){
        this.jsonObject = new JSONObject();
        try {
            this.isJsonArray = true;
            this.jsonObject.put(jsonArrayKey, jsonArray);
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    public JSONHandler(JSONObject jsonObject){this.jsonObject = jsonObject;}

    /**
     * Uses the key itself as the tag. A non-empty object is tried first and a non-empty array
     * second. For {"a":{}}, map("a") returns false and "a" stays unregistered.
     */
    public boolean map(String key){
        boolean wasMapped = false;
        JSONValue h = getJSONObject(key);
        if(h.hasValue && h.jsonValue.length() > 0){
            map.put(key, new JSONHandler(h.jsonValue));
            wasMapped = true;
        } else {
            h = getJSONArray(key);
            if(h.hasValue && h.jsonArrayValue.length() > 0){
                map.put(key, new JSONHandler(h.jsonArrayValue));
                wasMapped = true;
            }
        }
        return wasMapped;
    }

    /**
     * Looks the key up inside the handler already mapped under mappedKey and stores the result
     * under tag in this handler's map. If mappedKey holds an array, its wrapper only has
     * jsonArrayKey, so ordinary keys are not found.
     */
    public boolean map(String mappedKey, String key, String tag){
        boolean wasMapped = false;
        if(map.containsKey(mappedKey)){
            JSONHandler jsonHandler = map.get(mappedKey);
            JSONValue h = jsonHandler.getJSONObject(key);
            if (h.hasValue && h.jsonValue.length() > 0) {
                map.put(tag, new JSONHandler(h.jsonValue));
                wasMapped = true;
            }else {
                JSONValue h1 = jsonHandler.getJSONArray(key);
                if (h1.hasValue && h1.jsonArrayValue.length() > 0) {
                    map.put(tag, new JSONHandler(h1.jsonArrayValue));
                    wasMapped = true;
                }
            }
        }
        return wasMapped;
    }

    /**
     * Unlike the key overloads, an empty object or array element is still mapped here. A string,
     * number or boolean element returns false. An index outside the array makes JSONArray.get
     * throw, which is caught and printed, and the method returns false.
     */
    public boolean map(String mappedKey, String tag, int position){
        boolean wasMapped = false;

        if(map.containsKey(mappedKey)){
            JSONHandler jsonHandler = map.get(mappedKey);
            if(jsonHandler.isJsonArray){
                JSONValue arrayValue = jsonHandler.getJSONArray(jsonArrayKey);
                if(arrayValue.hasValue()){
                    try {
                        JSONHandler innerJsonHandler = null;
                        JSONArray jsonArray = arrayValue.getJSONArrayValue();
                        Object object = jsonArray.get(position);
                        if (object instanceof JSONObject){
                            innerJsonHandler = new JSONHandler((JSONObject) object);
                        }else if (object instanceof JSONArray) {
                            innerJsonHandler = new JSONHandler((JSONArray) object);
                        }
                        if (innerJsonHandler != null) {
                            map.put(tag, innerJsonHandler);
                            wasMapped = true;
                        }
                    }catch(Exception ex){
                        ex.printStackTrace();
                    }
                }
            }
        }
        return wasMapped;
    }

    public boolean containsKey(String key){
        return map.containsKey(key);
    }

    /**
     * clazz must be exactly one of the five listed classes. Any other class returns a JSONValue with
     * hasValue false, and so does a null or missing entry.
     */
    public JSONValue getPosition(String tag, int position, Class clazz){
        JSONValue result = new JSONValue();
        if(map.containsKey(tag)) {
            JSONHandler jsonHandler = map.get(tag);
            if(jsonHandler.isJsonArray) {
                JSONValue arrayValue = jsonHandler.getJSONArray(jsonArrayKey);
                if(arrayValue.hasValue()){
                    try {
                        JSONArray jsonArray = arrayValue.getJSONArrayValue();
                        // A JSON null, or an index outside the array, returns hasValue false
                        // without throwing, because isNull reports true when nothing is found at
                        // the index.
                        if (jsonArray.isNull(position)) return result;
                        // A conversion the library rejects, such as a string element "abc" read as
                        // Integer.class, throws and is caught, leaving hasValue false. A primitive
                        // class such as int.class matches no branch.
                        if (clazz.equals(String.class)) {
                            result.stringValue = jsonArray.getString(position);
                            result.hasValue = true;
                        }else if (clazz.equals(Integer.class)) {
                            result.intValue = jsonArray.getInt(position);
                            result.hasValue = true;
                        }else if (clazz.equals(Boolean.class)) {
                            result.booleanValue = jsonArray.getBoolean(position);
                            result.hasValue = true;
                        }else if (clazz.equals(JSONObject.class)) {
                            result.jsonValue = jsonArray.getJSONObject(position);
                            result.hasValue = true;
                        }else if (clazz.equals(JSONArray.class)) {
                            result.jsonArrayValue = jsonArray.getJSONArray(position);
                            result.hasValue = true;
                        }
                    }catch (Exception ex){
                        ex.printStackTrace();
                    }
                }
            }
        }
        return result;
    }

    /**
     * In these tag-based reads, hasValue is true only when the tag is mapped and its object holds
     * the key with a value of the asked type.
     */
    public JSONValue getString(String tag, String key){
        JSONValue result = new JSONValue();
        if(map.containsKey(tag)){
            // The wrapper shares the mapped handler's object, so the key is read from that object.
            // For a tag mapped to an array, that object only holds jsonArrayKey.
            JSONHandler jsonHandler = new JSONHandler(map.get(tag));
            result = jsonHandler.getString(key);
        }else{
            result.hasValue = false;
        }
        return result;
    }

    public JSONValue getInt(String tag, String key){
        JSONValue result = new JSONValue();
        if(map.containsKey(tag)){
            JSONHandler jsonHandler = new JSONHandler(map.get(tag));
            result = jsonHandler.getInt(key);
        }else{
            result.hasValue = false;
        }
        return result;
    }

    public JSONValue getBoolean(String tag, String key){
        JSONValue result = new JSONValue();
        if(map.containsKey(tag)){
            JSONHandler jsonHandler = new JSONHandler(map.get(tag));
            result = jsonHandler.getBoolean(key);
        }else{
            result.hasValue = false;
        }
        return result;
    }

    public JSONValue getJSONObject(String tag, String key){
        JSONValue result = new JSONValue();
        if(map.containsKey(tag)){
            JSONHandler jsonHandler = new JSONHandler(map.get(tag));
            result = jsonHandler.getJSONObject(key);
        }else{
            result.hasValue = false;
        }
        return result;
    }

    public JSONValue getJSONArray(String tag, String key){
        JSONValue result = new JSONValue();
        if(map.containsKey(tag)){
            JSONHandler jsonHandler = new JSONHandler(map.get(tag));
            result = jsonHandler.getJSONArray(key);
        }else{
            result.hasValue = false;
        }
        return result;
    }

    /**
     * If the tag is mapped to an object rather than an array, this returns an empty JSONValue with
     * hasValue false.
     */
    public JSONValue getMappedJSONArray(String tag){
        JSONValue result = new JSONValue();
        if(map.containsKey(tag)){
            JSONHandler jsonHandler = map.get(tag);
            // hasValue is set true for every array-backed tag, with the array taken from the
            // wrapper under jsonArrayKey.
            if(jsonHandler.isJsonArray){
                result = jsonHandler.getJSONArray(jsonArrayKey);
                result.hasValue = true;
            }
        }else{
            result.hasValue = false;
        }
        return result;
    }
    
    /**
     * Reads from this handler's own object. has() screens out absent keys without an exception. A
     * value of the wrong type makes the library throw, e.g. {"n":"abc"} read with getInt("n"), and
     * hasValue stays false. The other key readers below follow the same steps.
     */
    public JSONValue getString(String key){
        JSONValue result = new JSONValue();
        if(this.jsonObject.has(key)){
            try{
                result.stringValue = this.jsonObject.getString(key);
                result.hasValue = true;
            }catch (Exception e){
                result.hasValue = false;
            }
        }
        return result;
    }

    public JSONValue getInt(String key){
        JSONValue result = new JSONValue();
        if(this.jsonObject.has(key)){
            try{
                result.intValue = this.jsonObject.getInt(key);
                result.hasValue = true;
            }catch (Exception e){
                result.hasValue = false;
            }
        }
        return result;
    }

    public JSONValue getBoolean(String key){
        JSONValue result = new JSONValue();
        if(this.jsonObject.has(key)){
            try{
                result.booleanValue = this.jsonObject.getBoolean(key);
                result.hasValue = true;
            }catch (Exception e){
                result.hasValue = false;
            }
        }
        return result;
    }

    public JSONValue getJSONObject(String key){
        JSONValue result = new JSONValue();
        if(this.jsonObject.has(key)){
            try{
                result.jsonValue = this.jsonObject.getJSONObject(key);
                result.hasValue = true;
            }catch (Exception e){
                result.hasValue = false;
            }
        }
        return result;
    }

    public JSONValue getJSONArray(String key){
        JSONValue result = new JSONValue();
        if(this.jsonObject.has(key)){
            try{
                result.jsonArrayValue = this.jsonObject.getJSONArray(key);
                result.hasValue = true;
            }catch (Exception e){
                result.hasValue = false;
            }
        }
        return result;
    }

    /**
     * JSONHandler fills these private fields directly. On a miss the defaults are an empty object
     * and array, 0, "" and false, so callers must check hasValue() to tell a miss from a real 0,
     * "" or false. Being a non-static inner class, each instance is tied to the handler that made
     * it.
     */
    public class JSONValue {
        private boolean hasValue = false;
        private JSONObject jsonValue = new JSONObject();
        private JSONArray jsonArrayValue = new JSONArray();
        private int intValue = 0;
        private String stringValue = "";
        private boolean booleanValue = false;

        public JSONObject getJSONObjectValue(){
            return this.jsonValue;
        }

        public JSONArray getJSONArrayValue() {
            return this.jsonArrayValue;
        }

        public int getIntValue(){
            return this.intValue;
        }

        public String getStringValue(){
            return this.stringValue;
        }

        public boolean getBooleanValue(){
            return this.booleanValue;
        }

        public boolean hasValue() {
            return this.hasValue;
        }

        /**
         * hasValue is left out, so a miss and a real default value print alike.
         */
        @Override
        public String toString() {
            return "JSONValue{" +
                    "jsonValue=" + jsonValue +
                    ", jsonArrayValue=" + jsonArrayValue +
                    ", intValue=" + intValue +
                    ", stringValue='" + stringValue + '\'' +
                    ", booleanValue=" + booleanValue +
                    '}';
        }
    }
}
