/*
 * Declares the three GET requests, each resolved against the Retrofit base URL and answered with a
 * JSON array.
 */
package com.miritro.livesports.network;

import com.miritro.livesports.model.Details;
import com.miritro.livesports.model.Message;
import com.miritro.livesports.model.Tabs;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * The match server's endpoints.
 */
public interface GetDataService {

    /**
     * Skips offset rows and returns at most limit; the tests see 0/10, 10/10 and, on refresh,
     * 0/20.
     */
    @GET("details")
    Call<List<Details>> getDetails(@Query("offset") int offset, @Query("limit") int limit);

    @GET("tabs")
    Call<List<Tabs>> getTabs();

    @GET("messages")
    Call<List<Message>> getMessages();
}
