/*
 * Reports a notification's state to a server as an HTTP GET carrying notId and state query
 * parameters. notifyServer sends it on a new thread and returns at once. notifyReceived sends the
 * RECEIVED state asynchronously and blocks the caller on a one-count latch. The latch is released
 * by the response, by a failure, or by a timer after connectionTimeout milliseconds. It then
 * returns a server-supplied time or the local time. Each request uses its own OkHttpClient with a
 * 5 s connect and 20 s overall timeout.
 */
package com.selrevex.spoon.utils;

import android.util.Log;

import com.selrevex.spoon.beans.MutableReference;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;

public class RestUtils {

    /**
     * Values sent as the state query parameter.
     */
    public static final String REST_STATUS_RINGING = "RINGING";
    public static final String REST_STATUS_HANGUP = "HANGUP";
    public static final String REST_STATUS_RECEIVED = "RECEIVED";
    public static final String REST_STATUS_BUSY = "BUSY";

    public static void notifyServer(String url, String notId, String state) {
        // Invalid input never throws. The request is sent only when url and state are non-blank
        // and notId passes NumberUtils.isInteger; otherwise a warning is logged.
        if (StringUtils.isNotBlank(url) && NumberUtils.isInteger(notId) && StringUtils.isNotBlank(state)) {
            new Thread(() -> {
                try {
                    OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(5, TimeUnit.SECONDS)
                        .callTimeout(20, TimeUnit.SECONDS)
                        .build();
                    // HttpUrl.parse returns null for a malformed URL, so the resulting
                    // NullPointerException ends up in the Throwable handler and only a stack trace
                    // is printed.
                    HttpUrl.Builder urlBuilder = HttpUrl.parse(url).newBuilder();
                    urlBuilder.addQueryParameter("notId", notId);
                    urlBuilder.addQueryParameter("state", state);
                    Request request = new Request.Builder()
                        .url(urlBuilder.build())
                        .build();
                    Log.w("REST", urlBuilder.build().url().toString());
                    // execute blocks only this background thread; the response is closed to
                    // release the connection and its body is ignored.
                    client.newCall(request).execute().close();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }).start();
        } else {
            Log.w("REST", "Impossibile effettuare la chiamata REST.\nURL: " + (url == null ? "null" : url) + "\nNOTIFICATION ID: " + (notId == null ? "null" : notId) + "\nSTATE: " + (state == null ? "null" : state));
        }
    }

    public static long notifyReceived(String url, String notId, int connectionTimeout){
        // The local time at call start is the default result, returned whenever the server gives
        // no usable answer in time.
        final MutableReference<Long> receivedTime = new MutableReference<>(new Date().getTime());
        if (StringUtils.isNotBlank(url) && NumberUtils.isInteger(notId)) {
            CountDownLatch countDownLatch = new CountDownLatch(1);
            new Thread(() -> {
                try {
                    OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(5, TimeUnit.SECONDS)
                        .callTimeout(20, TimeUnit.SECONDS)
                        .build();
                    HttpUrl.Builder urlBuilder = HttpUrl.parse(url).newBuilder();
                    urlBuilder.addQueryParameter("notId", notId);
                    urlBuilder.addQueryParameter("state", REST_STATUS_RECEIVED);
                    Request request = new Request.Builder()
                        .url(urlBuilder.build())
                        .build();
                    Log.w("REST", urlBuilder.build().url().toString());
                    // enqueue runs the callback on OkHttp's dispatcher thread, so this spawned
                    // thread ends right away and the latch is counted down from the callbacks.
                    client.newCall(request).enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            e.printStackTrace();
                            countDownLatch.countDown();
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            final String responseBody = response.body().string();
                            // Only an all-digit body, such as "12345", replaces the default time;
                            // any other body keeps the local time.
                            if(NumberUtils.isUnsignedInteger(responseBody)) {
                                receivedTime.set(Long.parseLong(responseBody));
                            }
                            countDownLatch.countDown();
                        }
                    });
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }).start();
            // Distruggiamo il latch in ogni caso dopo il timeout dell'autocallback
            ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
            // Whichever countDown comes first releases await, and later ones on a zero latch do
            // nothing. With connectionTimeout 3000, the caller waits about 3 s at most, even
            // though the call may run for 20 s.
            timer.schedule(countDownLatch::countDown, connectionTimeout, TimeUnit.MILLISECONDS);
            try {
                // Attendiamo la ricezione dei dati
                countDownLatch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Stops the timer thread and drops its pending release if the callback came first.
            timer.shutdownNow();
        } else {
            Log.w("REST", "Impossibile effettuare la chiamata REST.\nURL: " + (url == null ? "null" : url) + "\nNOTIFICATION ID: " + (notId == null ? "null" : notId) + "\nSTATE: " + (REST_STATUS_RECEIVED));
        }
        // A response arriving after the timer released the latch can still set the reference, but
        // the value has already been returned.
        return receivedTime.get();
    }
}
