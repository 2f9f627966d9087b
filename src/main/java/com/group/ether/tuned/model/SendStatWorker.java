/*
 * A WorkManager task that reads a local file fully into memory, posts it as UTF-8 plain text to
 * the server address's /stat.php, and maps the outcome to a work Result.
 */
package com.group.ether.tuned.model;

import android.content.Context;
import android.support.annotation.NonNull;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.group.ether.tuned.controller.TunedApplication;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends the listening statistics that ForegroundService left in pending.dat to the statistics
 * address of the station-list server. Anything but HTTP 200 asks to be run again.
 */
public class SendStatWorker extends Worker {

    public SendStatWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        try (FileInputStream in = getApplicationContext().openFileInput("pending.dat")) {
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read returns -1 at the end of the file. The loop also stops on 0, which read returns
            // only for an empty buffer.
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                text.write(buffer, 0, n);
            }
            Request request = new Request.Builder()
                    .url(TunedApplication.serverAddress() + "/stat.php")
                    .header("User-Agent", "android-tuned-agent/1.2")
                    .post(RequestBody.create(MediaType.get("text/plain; charset=utf-8"),
                            text.toByteArray()))
                    .build();
            // Closing the response in try-with-resources releases its connection. A new
            // OkHttpClient is built on every run.
            try (Response response = new OkHttpClient().newCall(request).execute()) {
                return response.code() == 200 ? Result.success() : Result.retry();
            }
        } catch (Exception e) {
            // Every failure asks WorkManager to retry rather than fail, whether a missing file, an
            // I/O error or a network error.
            return Result.retry();
        }
    }
}
