package org.telmerel.eh.api;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import org.telmerel.eh.MainActivity;
import org.telmerel.eh.R;
import org.telmerel.eh.model.Backpack;
import org.telmerel.eh.model.Entry;
import org.telmerel.eh.model.StaticPage;
import org.telmerel.eh.model.Tag;
import org.telmerel.eh.model.ToolShareResult;
import org.telmerel.eh.model.Topic;
import org.telmerel.eh.model.User;
import org.telmerel.eh.sync.ConnectionDetector;
import org.telmerel.eh.sync.DataSynchronizer;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * Api adatper which creates the retrofit adapter and connects all
 * okHttp parts, ssl, logging and interceptors.
 */

public class TelmerelApiAdapter {
  private static final String TAG = "TelmerelApiAdapter";
  Context context;
  TelmerelApiEndpointInterface service;

  public TelmerelApiAdapter(Context context) {
    this.context = context;

    GsonBuilder gsonBuilder = new GsonBuilder();

    // Each List type is keyed by its full generic type, so List<String> is always treated as
    // language codes by this Gson.
    gsonBuilder.registerTypeAdapter(new TypeToken<List<Topic>>() {
    }.getType(), new TopicListDeserializer());
    gsonBuilder.registerTypeAdapter(new TypeToken<List<Tag>>() {
    }.getType(), new TagListDeserializer());
    gsonBuilder.registerTypeAdapter(new TypeToken<List<Entry>>() {
    }.getType(), new EntryListDeserializer());
    gsonBuilder.registerTypeAdapter(new TypeToken<List<String>>() {
    }.getType(), new LanguageListDeserializer());
    gsonBuilder.registerTypeAdapter(Entry.class, new EntryDeserializer());
    gsonBuilder.registerTypeAdapter(User.class, new UserDetailsDeserializer());
    gsonBuilder.registerTypeAdapter(Backpack.class, new BackpackDeserializer());
    gsonBuilder.registerTypeAdapter(ToolShareResult.class, new ToolShareResultDeserializer());
    gsonBuilder.registerTypeAdapter(Topic.class, new TopicDeserializer());
    gsonBuilder.registerTypeAdapter(StaticPage.class, new StaticPageDeserializer());
    gsonBuilder.registerTypeAdapter(new TypeToken<Map<String, String>>() {
    }.getType(), new TranslationDeserializer());
    Gson gson = gsonBuilder.create();
    /**
     * Create ssl certificate sockets
     */
    SSLContext sslContext = null;
    try {
      // Create a KeyStore containing our trusted CAs
      String keyStoreType = KeyStore.getDefaultType();
      // The store starts empty, so only certificates from the asset are trusted, not the system
      // CAs.
      KeyStore keyStore = KeyStore.getInstance(keyStoreType);
      keyStore.load(null, null);

      AssetManager am = context.getAssets();
      InputStream caInput = am.open("telmerel_cert.pem");
      BufferedInputStream bis = new BufferedInputStream(caInput);

      // Load CAs from an InputStream
      CertificateFactory cf = CertificateFactory.getInstance("X.509");

      // The asset may hold several PEM certificates, but all go under one alias, so each
      // overwrites the last and only the final one stays trusted.
      while (bis.available() > 0) {
        Certificate cert = cf.generateCertificate(bis);
        keyStore.setCertificateEntry("cms.emergency.telmerel.org", cert);
      }

      // Create a TrustManager that trusts the CAs in our KeyStore
      String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
      TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
      tmf.init(keyStore);

      // Create an SSLContext that uses our TrustManager
      TrustManager[] trustManagers = tmf.getTrustManagers();
      sslContext = SSLContext.getInstance("TLS");
      sslContext.init(null, trustManagers, null);
    } catch (KeyStoreException | CertificateException | NoSuchAlgorithmException | IOException | KeyManagementException e) {
      e.printStackTrace();
    }
    // If any step above failed, sslContext is still null and this throws, so the adapter cannot be
    // built without the certificate.
    SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

    HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
    // HEADERS level logs headers only; Authorization is redacted so tokens do not reach logs.
    logging.setLevel(HttpLoggingInterceptor.Level.HEADERS);
    // Keep the auth token out of the logs
    logging.redactHeader("Authorization");

    // Interceptor order matters: ErrorInterceptor wraps the rest so it sees network failures from
    // TokenInterceptor's retries too; logging runs last and sees the final headers.
    OkHttpClient client = new OkHttpClient.Builder()
        .sslSocketFactory(sslSocketFactory)
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.MINUTES)
        .addInterceptor(new ErrorInterceptor(context))
        .addInterceptor(new TokenInterceptor())
        .addInterceptor(logging)
        .build();

    // Scalars is added before Gson so String responses are returned raw instead of being parsed as
    // JSON.
    String endpointUrl = context.getString(R.string.endpoint_path);
    Retrofit retrofit = new Retrofit.Builder()
        .baseUrl(endpointUrl)
        .addConverterFactory(ScalarsConverterFactory.create())
        .addConverterFactory(GsonConverterFactory.create(gson))
        .client(client)
        .build();
    service = retrofit.create(TelmerelApiEndpointInterface.class);
  }

  public TelmerelApiEndpointInterface getService() {
    return service;
  }

  /**
   * Interceptor which checks if the access token has been authorized
   * if it is unauthorized it uses the DataSyncronizer to refresh
   * the token.
   */
  public final class TokenInterceptor implements Interceptor {
    private static final String AUTHORIZATION = "Authorization";

    /**
     * Intercept a request and check if the request was accepted by the server.
     * And check if the return code was Ok.
     *
     * @param chain
     * @return Response
     * @throws IOException
     */
    @Override
    public Response intercept(Chain chain) throws IOException {
      Request request = chain.request();
      // A header set by the caller is never replaced; the stored token is added only when none
      // exists and a user with a token is logged in.
      if (getAuthHeader(request) == null &&
          User.getUserLoggedIn(context) &&
          User.getUser(context) != null &&
          User.getUser(context).getToken() != null) {
        request = chain.request().newBuilder()
            .addHeader(AUTHORIZATION,
                "Token " + User.getUser(context).getToken()).build();
      }
      Response response = chain.proceed(request);
      // Only 401 responses on requests carrying a "Token " header trigger one refresh; a second
      // 401 is returned as is.
      if (!response.isSuccessful() && hasToken(request) &&
          isUnauthorized(response.code())) {
        Log.d(TAG, "refreshing token");
        String refreshedToken =
            DataSynchronizer.getInstance(context).refreshToken();
        if (refreshedToken != null) {
          // The retry starts from the original request with the refreshed token in the same
          // "Token " form as the first try; the refused response is closed first.
          response.close();
          response =
              chain.proceed(chain.request().newBuilder().
                  removeHeader(AUTHORIZATION).
                  addHeader(AUTHORIZATION, "Token " + refreshedToken).build());
        }
      }
      return response;
    }

    /**
     * Returns the Authorization http header.
     *
     * @param request the current request
     * @return the Authoriztion header of null if there was none.
     */
    private String getAuthHeader(Request request) {
      return request.header(AUTHORIZATION);
    }

    /**
     * Check if the header containts a token.
     *
     * @param request the current request
     * @return true if there was a Authorization token in the header.
     */
    private boolean hasToken(Request request) {
      String auth = getAuthHeader(request);
      return auth != null && auth.startsWith("Token ");
    }

    /**
     * Checks if the http return code was unauthorized.
     *
     * @param code the hhtp response code.
     * @return true if the user was unauthorized.
     */
    private boolean isUnauthorized(int code) {
      return code == 401;
    }
  }

  /**
   * OkHttp Interceptor which catches the connection Error. When no Network is present.
   */
  protected static class ErrorInterceptor implements Interceptor {

    private final Context context;

    public ErrorInterceptor(Context context) {

      this.context = context;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
      Request request = chain.request();
      try {
        return chain.proceed(request);
      } catch (IOException e) {
        Log.e("adapter", "network error", e);
        // The offline toast is posted only when the context is MainActivity; the exception is
        // always rethrown so callers still see the failure.
        if (context instanceof MainActivity) {
          MainActivity mainActivity = (MainActivity) context;
          Handler handler = mainActivity.toastHandler;
          Message msg = handler.obtainMessage();
          msg.arg1 = ConnectionDetector.offlineToastTag;
          handler.sendMessage(msg);
        }
        throw e;
      }
    }
  }
}
