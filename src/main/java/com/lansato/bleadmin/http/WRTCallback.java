package com.lansato.bleadmin.http;

import android.os.Handler;
import android.os.Looper;

import com.lansato.bleadmin.util.L;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * An okhttp3 Callback that parses the response with parser and calls onFailure(IOException) or
 * onResponse(T) on the main thread, so callers may touch views there. A parser failure is
 * reported as onFailure.
 */
public class WRTCallback<T> implements Callback {
    private static final String TAG = "WRTCallback";

    private Handler mHandler = new Handler(Looper.getMainLooper());
    private Parser<T> mParser;

    public WRTCallback(Parser<T> parser) {
        mParser = parser;
    }

    @Override
    public void onFailure(Call call, final IOException e) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                onFailure(e);
            }
        });
    }

    @Override
    public void onResponse(Call call, Response response) {
        try {
            final T result = mParser.parse(response);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onResponse(result);
                }
            });
        } catch (final IOException e) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onFailure(e);
                }
            });
        } finally {
            response.close();
        }
    }

    public void onFailure(IOException e) {
        L.e(TAG, "onFailure " + e);
    }

    public void onResponse(T t) {
    }
}
