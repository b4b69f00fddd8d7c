package com.ralmevex.selfservice.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * The app's one Gson. Field names stay as they are, since the server's keys are the fields' names;
 * dates are read and written as the server sends them ("yyyy-MM-dd HH:mm:ss").
 */
public class GsonParser {
    private static Gson gson;

    public static synchronized Gson getGsonParser() {
        if (gson == null) {
            gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
        }
        return gson;
    }
}
