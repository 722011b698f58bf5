/*
 * Wraps the app's HTTP calls to its server: login, fetching the user profile, the activity history
 * list and one activity's detail, and sign-up. Each method builds its own AsyncHttpClient, posts
 * form parameters and returns at once. Results reach callers only as broadcast Intents carrying
 * the ACTION_ constants below, so screens must register receivers instead of reading return
 * values. Login and profile fetches write the user's id, token and profile into GlobalSettings and
 * persist them, and every later request sends that id and token. JSON replies become nested
 * HashMap/ArrayList values through jsonToMap, toMap and toList so they can travel as Intent
 * extras.
 */
package com.evdafen.kuaifit_android;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


public class NetworkHelper{

    private static final String TAG = "NetworkHelper";

    /**
     * Broadcast actions for request outcomes; the request methods return void, so these broadcasts
     * are their only way to report success or failure.
     */
    public static final String ACTION_LOGIN_SUCCESS = "com.motherapp.kuai_wear_android.NetworkHelper.ACTION_LOGIN_SUCCESS";
    public static final String ACTION_LOGIN_FAILED = "com.motherapp.kuai_wear_android.NetworkHelper.ACTION_LOGIN_FAILED";
    public static final String ACTION_GET_USER_INFO_SUCCESS = "com.motherapp.kuai_wear_android.NetworkHelper.ACTION_GET_USER_INFO_SUCCESS";
    public static final String ACTION_GET_USER_INFO_FAILED = "com.motherapp.kuai_wear_android.NetworkHelper.ACTION_GET_USER_INFO_FAILED";
    public static final String ACTION_TOKEN_EXPIRED = "com.motherapp.kuai_wear_android.NetworkHelper.ACTION_TOKEN_EXPIRED";
    public static final String ACTION_GET_HISTORY_SUCCESS = "com.motherapp.kuai_wear_android.NetworkHelper.ACTION_GET_HISTORY_SUCCESS";
    public static final String ACTION_GET_HISTORY_FAILED = "com.motherapp.kuai_wear_android.NetworkHelper.ACTION_GET_HISTORY_FAILED";
    public static final String ACTION_GET_HISTORY_DETAIL_SUCCESS = "com.motherapp.kuai_wear_android.NetworkHelper.ACTION_GET_HISTORY_DETAIL_SUCCESS";
    public static final String ACTION_GET_HISTORY_DETAIL_FAILED = "com.motherapp.kuai_wear_android.NetworkHelper.ACTION_GET_HISTORY_DETAIL_FAILED";
    public static final String ACTION_SIGN_UP_SUCCESS = "com.motherapp.kuai_wear_android.NetworkHelper.ACTION_SIGN_UP_SUCCESS";
    public static final String ACTION_SIGN_UP_FAILED = "com.motherapp.kuai_wear_android.NetworkHelper.ACTION_SIGN_UP_FAILED";

    public static final String USER_INFO_IDENTIFY = "com.motherapp.kuai_wear_android.NetworkHelper.USER_INFO_IDENTIFY";

    /**
     * Read once when the class loads: the server.url system property if it is set, otherwise the
     * built-in base address; every endpoint path below is appended to this value.
     */
    public static final String DOMAIN = System.getProperty("server.url", "https://app.wearable.example");


    /**
     * Used for the connectivity service, for sending every broadcast and for persisting
     * GlobalSettings, including from callbacks that run after the calling method has returned.
     */
    private Context mContext;

    public NetworkHelper(Context context) {
        this.mContext = context;
    }

    /**
     * Returns false when there is no active network, and true while a connection is still being
     * set up as well as once it is up.
     */
    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * Returns an empty map for the JSONObject.NULL sentinel; any other object is converted
     * recursively by toMap, so callers must pass a non-null object.
     */
    public static HashMap<String, Object> jsonToMap(JSONObject json) throws JSONException {
        HashMap<String, Object> retMap = new HashMap<>();

        if(json != JSONObject.NULL) {
            retMap = toMap(json);
        }
        return retMap;
    }

    /**
     * Walks every key and replaces nested JSONArray values with lists and nested JSONObject values
     * with maps, leaving strings, numbers and booleans as they are; for example {"a":[1,{"b":2}]}
     * becomes {a=[1, {b=2}]}.
     */
    public static HashMap<String, Object> toMap(JSONObject object) throws JSONException {
        HashMap<String, Object> map = new HashMap<>();

        Iterator keysItr = object.keys();
        while(keysItr.hasNext()) {
            String key = (String) keysItr.next();
            Object o =  object.get(key);
            if(o instanceof JSONArray) {
                o = toList((JSONArray) o);
            }
            else if(o instanceof JSONObject) {
                o = toMap((JSONObject) o);
            }
            map.put(key, o);
        }
        return map;
    }

    /**
     * Same recursion as toMap but for arrays, keeping element order by index, so [[1],{"x":true}]
     * becomes [[1], {x=true}].
     */
    public static List<Object> toList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<Object>();
        for(int i = 0; i < array.length(); i++) {
            Object o = array.get(i);
            if(o instanceof JSONArray) {
                o = toList((JSONArray) o);
            }
            else if(o instanceof JSONObject) {
                o = toMap((JSONObject) o);
            }
            list.add(o);
        }
        return list;
    }
    /**
     * Logs in and, on success, stores the returned token and user id in GlobalSettings, which
     * later requests send; the outcome is broadcast as ACTION_LOGIN_SUCCESS or
     * ACTION_LOGIN_FAILED.
     */
    public void getToken(String username, String password){
        RequestParams params = new RequestParams();
        params.put("username",username);
        params.put("password", password);

        // Create a client to perform networking
        AsyncHttpClient client = new AsyncHttpClient();

        // Post the credentials and define how to respond
        client.setUserAgent("user-agent");
        // Only the JSONObject success overload and the String-body failure overload are
        // overridden, so replies the library routes to its other overloads never reach this code.
        client.post(DOMAIN+"/token/new.json", params,new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        Log.i(TAG, "onSuccess: " + statusCode);
                        String status_result = "";
                        try {
                            // Android's org.json getString coerces a JSON boolean true to the
                            // string "true", so both "true" and true pass the check below; a
                            // missing key counts as a failed login.
                            status_result = response.getString("success");
                        } catch (JSONException e) {
                            mContext.sendBroadcast(new Intent(ACTION_LOGIN_FAILED));
                            e.printStackTrace();
                            return;
                        }
                        Log.i(TAG, "onSuccess: "+status_result);
                        // Any other value, such as "false", is treated as rejected credentials.
                        if(!status_result.equals("true")){
                            mContext.sendBroadcast(new Intent(ACTION_LOGIN_FAILED));
                        }else{
                            String token = "";
                            try {
                                token = response.getString("token");
                            } catch (JSONException e) {
                                mContext.sendBroadcast(new Intent(ACTION_LOGIN_FAILED));
                                e.printStackTrace();
                                return;
                            }
                            // The token is stored before the user id is read, so it is already in
                            // memory if the id lookup below fails.
                            GlobalSettings.TOKEN = token;

                            String userID = "0";
                            try {
                                userID = response.getString("user");
                            } catch (JSONException e) {
                                mContext.sendBroadcast(new Intent(ACTION_LOGIN_FAILED));
                                e.printStackTrace();
                                return;
                            }
                            // The id arrives as a string or number and is parsed to an int; for
                            // example "42" or 42 gives 42.
                            GlobalSettings.CURRENT_USER_ID = Integer.parseInt(userID);
                            Log.i(TAG, "onSuccess: "+userID);
                            // The success broadcast goes out before persisting, so receivers read
                            // the in-memory GlobalSettings values.
                            mContext.sendBroadcast(new Intent(ACTION_LOGIN_SUCCESS));

                            GlobalSettings.storeSharedPreferences(mContext);
                        }
                    }

                    @Override
                    public void onFailure(
                            int statusCode,
                            Header[] headers,
                            String responseString,
                            Throwable throwable
                    ) {
                        // Every transport or HTTP error that reaches this overload is reported as
                        // a failed login, whatever the status code.
                        Log.i(TAG, "onFailure: "+responseString);
                        Intent intent = new Intent(ACTION_LOGIN_FAILED);
                        mContext.sendBroadcast(intent);
                    }
                }
        );
    }

    /**
     * Fetches the profile for the stored user id and token and copies it into GlobalSettings
     * through updateUserInfo; any failure resets to the default user and persists that.
     */
    public void getUserInfo(){
        AsyncHttpClient client = new AsyncHttpClient();
        client.setUserAgent("user-agent");

        RequestParams params = new RequestParams();
        params.put("user", GlobalSettings.CURRENT_USER_ID);
        params.put("token", GlobalSettings.TOKEN);


        String url = String.format("%s/api/get_user_with_token/", DOMAIN);

        client.post(url, params,new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        try {
                            // The whole reply is converted first because updateUserInfo expects
                            // nested maps and lists, not JSON objects.
                            HashMap<String, Object> userInfo = jsonToMap(response);
                            Log.i(TAG, "onSuccess: "+userInfo.keySet());

                            Intent intent = new Intent(ACTION_GET_USER_INFO_SUCCESS);
                            // The update runs before the broadcast so receivers see the new
                            // values; if it throws, the success broadcast is never sent.
                            updateUserInfo(userInfo);
                            mContext.sendBroadcast(intent);
                        } catch (JSONException | RuntimeException e) {
                            e.printStackTrace();
                            Intent intent = new Intent(ACTION_GET_USER_INFO_FAILED);
                            mContext.sendBroadcast(intent);

                            GlobalSettings.setDefaultUser();
                            GlobalSettings.storeSharedPreferences(mContext);
                        }
                    }

                    @Override
                    public void onFailure(
                            int statusCode,
                            Header[] headers,
                            String responseString,
                            Throwable throwable
                    ) {
                        Log.i(TAG, "onFailure: "+responseString);

                        // HTTP 403 is read as an expired token; any other status is reported as a
                        // plain failure.
                        if(statusCode == 403){
                            Intent intent = new Intent("com.motherapp.kuai_wear_android.NetworkHelper.ACTION_TOKEN_EXPIRED");
                            mContext.sendBroadcast(intent);
                        }else{
                            Intent intent = new Intent(ACTION_GET_USER_INFO_FAILED);
                            mContext.sendBroadcast(intent);
                        }
                        // Unlike the history calls, this resets and persists the default user on
                        // every failure, not only on 403.
                        GlobalSettings.setDefaultUser();
                        GlobalSettings.storeSharedPreferences(mContext);
                    }
                }
        );

    }

    /**
     * Requests the activity history list, filtered and sorted on the server; sortBy must not be
     * null, since a switch on a null String throws NullPointerException.
     */
    public void getWebHistory(String sortBy, String filterBy){
        AsyncHttpClient client = new AsyncHttpClient();
        client.setUserAgent("user-agent");

        RequestParams params = new RequestParams();
        params.put("user", GlobalSettings.CURRENT_USER_ID);
        params.put("token", GlobalSettings.TOKEN);
        params.put("filter", filterBy);

        // Maps the caller's field names to the server's sort labels; for example "distance" sends
        // "Distance", while an unknown value such as "calories" falls back to "Date".
        switch (sortBy) {
            case "startedAt":
                params.put("sort", "Date");
                break;
            case "distance":
                params.put("sort", "Distance");
                break;
            case "duration":
                params.put("sort", "Duration");
                break;
            default:
                params.put("sort", "Date");
                break;
        }


        String url = String.format("%s/api/web_activity_history/", DOMAIN);

        client.post(url, params,new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                        try {
                            // Each element of the "data" array becomes one HashMap; a missing
                            // "data" key throws JSONException and is reported as
                            // ACTION_GET_HISTORY_FAILED.
                            ArrayList data = new ArrayList<HashMap<String, Object>>();
                            JSONArray jsonArray = response.getJSONArray("data");
                            if(jsonArray != null){
                                for(int i=0;i<jsonArray.length();i++)
                                {
                                    Log.i(TAG, "onSuccess: "+jsonToMap(jsonArray.getJSONObject(i)));
                                    data.add(jsonToMap(jsonArray.getJSONObject(i)));
                                }
                            }
                            // setPackage limits delivery to receivers in this app, and the list
                            // travels as a Serializable extra under "data".
                            Intent intent = new Intent(ACTION_GET_HISTORY_SUCCESS).setPackage(mContext.getPackageName());
                            intent.putExtra("data", data);
                            mContext.sendBroadcast(intent);

                        } catch (JSONException e) {
                            e.printStackTrace();
                            Intent intent = new Intent(ACTION_GET_HISTORY_FAILED);
                            mContext.sendBroadcast(intent);
                        }
                    }

                    @Override
                    public void onFailure(
                            int statusCode,
                            Header[] headers,
                            String responseString,
                            Throwable throwable
                    ) {
                        Log.i(TAG, "onFailure: "+responseString);

                        // Only a 403 clears the session here; other errors leave the stored user
                        // and token in place.
                        if(statusCode == 403){
                            Intent intent = new Intent("com.motherapp.kuai_wear_android.NetworkHelper.ACTION_TOKEN_EXPIRED");
                            mContext.sendBroadcast(intent);
                            GlobalSettings.setDefaultUser();
                            GlobalSettings.storeSharedPreferences(mContext);
                        }else{
                            Intent intent = new Intent(ACTION_GET_HISTORY_FAILED);
                            mContext.sendBroadcast(intent);
                        }
                    }
                }
        );

    }

    /**
     * Requests one activity's detail by id, with the same user id and token parameters as the
     * history list.
     */
    public void getWebHistoryDetail(String activityID){
        AsyncHttpClient client = new AsyncHttpClient();
        client.setUserAgent("user-agent");

        RequestParams params = new RequestParams();
        params.put("user", GlobalSettings.CURRENT_USER_ID);
        params.put("token", GlobalSettings.TOKEN);
        params.put("id", activityID);


        String url = String.format("%s/api/web_activity_detail/", DOMAIN);

        client.post(url, params,new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                        try {
                            // The whole reply is sent as a single Serializable map under "data",
                            // delivered only within this app's package.
                            Intent intent = new Intent(ACTION_GET_HISTORY_DETAIL_SUCCESS).setPackage(mContext.getPackageName());
                            Log.i(TAG, "onSuccess: "+jsonToMap(response));
                            intent.putExtra("data", jsonToMap(response));
                            mContext.sendBroadcast(intent);

                        } catch (JSONException e) {
                            e.printStackTrace();
                            Intent intent = new Intent(ACTION_GET_HISTORY_DETAIL_FAILED);
                            mContext.sendBroadcast(intent);
                        }
                    }

                    @Override
                    public void onFailure(
                            int statusCode,
                            Header[] headers,
                            String responseString,
                            Throwable throwable
                    ) {
                        Log.i(TAG, "onFailure: "+responseString);

                        // Same 403 handling as getWebHistory: report the expired token, then reset
                        // and persist the default user.
                        if(statusCode == 403){
                            Intent intent = new Intent("com.motherapp.kuai_wear_android.NetworkHelper.ACTION_TOKEN_EXPIRED");
                            mContext.sendBroadcast(intent);
                            GlobalSettings.setDefaultUser();
                            GlobalSettings.storeSharedPreferences(mContext);
                        }else{
                            Intent intent = new Intent(ACTION_GET_HISTORY_DETAIL_FAILED);
                            mContext.sendBroadcast(intent);
                        }
                    }
                }
        );

    }

    /**
     * Expects data.get("user") to be a list whose first element is a map holding id as an Integer
     * and the authentication_token, email, gender, name, height, weight and birthday keys; a
     * missing key or different type throws a RuntimeException.
     */
    public void updateUserInfo(HashMap data){
        HashMap userInfo = ((ArrayList<HashMap>)data.get("user")).get(0);

        GlobalSettings.CURRENT_USER_ID = (Integer)userInfo.get("id");
        GlobalSettings.TOKEN = userInfo.get("authentication_token").toString();
        GlobalSettings.EMAIL = userInfo.get("email").toString();
        GlobalSettings.GENDER = userInfo.get("gender").toString();
        GlobalSettings.NAME = userInfo.get("name").toString();
        // Height and weight go through toString before parsing, so numbers or numeric strings both
        // work; for example 175 or "175.5" give 175.0f and 175.5f.
        GlobalSettings.HEIGHT_IN_CENTIMETER = Float.parseFloat(userInfo.get("height").toString());
        GlobalSettings.WEIGHT_IN_KILOGRAM = Float.parseFloat(userInfo.get("weight").toString());

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
        try {
            // A trailing Z is rewritten to +00:00 before parsing with the numeric-zone pattern, so
            // "...T08:30:00Z" becomes "...T08:30:00+00:00"; a parse failure keeps the previous
            // BIRTHDAY value.
            Date birthday = dateFormat.parse(userInfo.get("birthday").toString().replace("Z", "+00:00"));
            GlobalSettings.BIRTHDAY = birthday.getTime();
            Log.i(TAG, "updateUserInfo: Birthday="+birthday + " "+birthday.getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Runs after the birthday step so the age is recomputed from the BIRTHDAY value now in
        // GlobalSettings.
        GlobalSettings.updateUserAge();

        Log.i(TAG, "updateUserInfo: ");

        // Persists every field set above in one step.
        GlobalSettings.storeSharedPreferences(mContext);
    }

    /**
     * Posts caller-built parameters unchanged and reports the outcome as ACTION_SIGN_UP_SUCCESS or
     * ACTION_SIGN_UP_FAILED.
     */
    public void signUp(RequestParams data){

        AsyncHttpClient client = new AsyncHttpClient();
        client.setUserAgent("user-agent");
        client.post(DOMAIN+"/api/sign_up/", data,new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        Log.i(TAG, "onSuccess: "+response.toString());
                        HashMap userInfo = new HashMap<>();

                        // Shared by both error paths below; it always carries an "error" extra for
                        // the receiver to show.
                        Intent error_intent = new Intent(ACTION_SIGN_UP_FAILED);

                        try {
                            // A reply with an "error" key is a rejected sign-up, and its message
                            // is passed through as is.
                            String error_message = response.getString("error");
                            error_intent.putExtra("error", error_message);
                            mContext.sendBroadcast(error_intent);

                        } catch (JSONException exception) {
                            exception.printStackTrace();
                            try {
                                userInfo = jsonToMap(response);
                            } catch (JSONException e) {
                                error_intent.putExtra("error", "Server error, please try again later.");
                                mContext.sendBroadcast(error_intent);
                                e.printStackTrace();
                                return;
                            }
                            Log.i(TAG, "onSuccess: "+userInfo);

                            // jsonToMap always returns a map at this point, so reaching this line
                            // means success; the map's contents are only logged.
                            if(userInfo != null) {
                                Intent success_intent = new Intent(ACTION_SIGN_UP_SUCCESS);
                                mContext.sendBroadcast(success_intent);
                            }

                        }


                    }

                    @Override
                    public void onFailure(
                            int statusCode,
                            Header[] headers,
                            String errorResponse,
                            Throwable e
                    ) {
                        Log.i(TAG, "onFailure: "+errorResponse);
                        // Whatever went wrong, the receiver gets the same generic message under
                        // "error".
                        Intent intent = new Intent(ACTION_SIGN_UP_FAILED);
                        intent.putExtra("error", "Server error, please try again later.");
                        mContext.sendBroadcast(intent);
                    }
                }
        );
    }
}
