/*
 * OkHttp interceptor that writes one debug line before a request goes on and one after its
 * response comes back, the second with the elapsed time in whole milliseconds.
 */
package global.nature.remo;

import android.util.Log;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Network interceptor that logs each request and its response.
 */
public class Logging implements Interceptor {
  private static final String TAG = "MyHttpClient";

  @Override
  public Response intercept(Chain chain) throws IOException {
    Request request = chain.request();
    Log.d(TAG, "--> " + request.method() + " " + request.url() + " " + chain.connection());
    long startNs = System.nanoTime();
    Response response = chain.proceed(request);
    // Integer division turns nanoseconds into milliseconds, so 2,500,000 ns is logged as 2ms.
    long tookMs = (System.nanoTime() - startNs) / 1000000L;
    Log.d(TAG, "<-- " + response.code() + " " + response.request().url() + " (" + tookMs + "ms)");
    return response;
  }
}
