package com.miritro.livesports.network;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit client for the match server.
 */
public class RetrofitClientInstance {

    /**
     * The match server's address, the one setting. Tests point it at their own server.
     */
    public static String BASE_URL = "http://localhost:8080/";

    public static Retrofit getRetrofitInstance() {
        return new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }
}
