/*
 * Gives an HttpURLConnection-style interface on top of OkHttp. Callers set the method, timeouts
 * and headers, and may write a body, before the first call that needs a response (connect,
 * getInputStream, code or header getters) runs the request once. A body written through
 * getOutputStream is spooled to a temp file and sent for POST, PUT and PATCH. For https with
 * verification on, the request first uses SSLBootstrap's default TLS setup; on an SSLException it
 * retries with the fallback setup and marks that setup preferred, so later connections try it
 * first. A SharedCookieJar passed to several connections carries cookies between them, and
 * disconnect or close frees the response and deletes the temp file.
 */
package com.lanlaza.install.common;

import com.lanlaza.install.client.Updater;
import com.selladex.SSLBootstrap;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class InstallerHttpConnection implements Closeable {
   /**
    * Sent when output is enabled but nothing was written, so a POST, PUT or PATCH still carries a
    * zero-length body.
    */
   private static final byte[] EMPTY_BODY = new byte[0];
   private final URL url;
   private final Proxy proxy;
   private final boolean disableHostnameVerification;
   /**
    * Insertion order is kept and a repeated name keeps its last value. Names are matched exactly,
    * so a header set as "user-agent" does not stop the default "User-Agent" from being added.
    */
   private final Map<String,String> headers = new LinkedHashMap();
   /**
    * Both timeouts default to 10 seconds and are read only when the client is built at execution,
    * so changing them after execution has no effect on that request.
    */
   private int connectTimeoutMillis = 10000;
   private int readTimeoutMillis = 10000;
   private String method = "GET";
   private boolean doOutput = false;
   /**
    * Covers both plain redirects and redirects that cross between http and https; off by default,
    * so 3xx responses reach the caller.
    */
   private boolean followRedirects = false;
   private File requestBodyFile;
   private OutputStream requestBodyStream;
   private Response response;
   /**
    * While true, the getters reuse the stored response; disconnect clears it, so a later getter
    * sends the request again.
    */
   private boolean executed = false;
   private final com.lanlaza.install.common.InstallerHttpConnection.SharedCookieJar cookieJar;

   public InstallerHttpConnection(URL url, Proxy proxy, boolean disableHostnameVerification, com.lanlaza.install.common.InstallerHttpConnection.SharedCookieJar cookieJar) {
      this.url = url;
      this.proxy = proxy;
      this.disableHostnameVerification = disableHostnameVerification;
      this.cookieJar = cookieJar;
   }

   public void setConnectTimeout(int timeoutMillis) {
      this.connectTimeoutMillis = timeoutMillis;
   }

   public void setReadTimeout(int timeoutMillis) {
      this.readTimeoutMillis = timeoutMillis;
   }

   public void setRequestMethod(String requestMethod) {
      this.method = requestMethod;
   }

   public void setDoOutput(boolean enabled) {
      this.doOutput = enabled;
   }

   /**
    * Accepted so callers written for HttpURLConnection still work; it has no effect here, like the
    * other empty setters.
    */
   public void setDoInput(boolean enabled) {
   }

   public void setUseCaches(boolean useCaches) {
   }

   public void setFollowRedirects(boolean enabled) {
      this.followRedirects = enabled;
   }

   public void setInstanceFollowRedirects(boolean enabled) {
      this.followRedirects = enabled;
   }

   public void setAllowUserInteraction(boolean allow) {
   }

   /**
    * The body is spooled to a file and sent whole, so a chunk length changes nothing.
    */
   public void setChunkedStreamingMode(int chunkLength) {
   }

   public void setRequestProperty(String name, String value) {
      this.headers.put(name, value);
   }

   /**
    * Repeated calls return the same stream until execution, after which writing is refused because
    * the body has already been sent.
    */
   public OutputStream getOutputStream() throws IOException {
      if (this.executed) {
         throw new IOException("Request has already been executed.");
      } else {
         // The request body is buffered in a temporary file until the request is executed.
         if (this.requestBodyStream == null) {
            // The temp file lives until disconnect deletes it.
            this.requestBodyFile = File.createTempFile("installer-http", ".body");
            this.requestBodyStream = new FileOutputStream(this.requestBodyFile);
         }

         return this.requestBodyStream;
      }
   }

   /**
    * Execution is lazy; this only forces it early, so network and TLS errors surface here.
    */
   public void connect() throws IOException {
      this.ensureExecuted();
   }

   public InputStream getInputStream() throws IOException {
      this.ensureExecuted();
      if (this.response.body() == null) {
         throw new IOException("No response body returned from " + this.url);
      } else {
         return this.response.body().byteStream();
      }
   }

   public String getContentType() throws IOException {
      this.ensureExecuted();
      String value = this.response.header("Content-Type");
      return value == null ? "" : value;
   }

   public int getContentLength() throws IOException {
      this.ensureExecuted();
      return (int)this.response.body().contentLength();
   }

   public int getResponseCode() throws IOException {
      this.ensureExecuted();
      return this.response.code();
   }

   public String getResponseMessage() throws IOException {
      this.ensureExecuted();
      String message = this.response.message();
      return message == null ? "" : message;
   }

   /**
    * Can be called more than once, because each resource is null-checked and cleared. After this,
    * any body written earlier is gone, so re-executing sends no spooled body.
    */
   public void disconnect() {
      closeQuietly(this.requestBodyStream);
      this.requestBodyStream = null;
      if (this.response != null) {
         this.response.close();
         this.response = null;
      }

      if (this.requestBodyFile != null && this.requestBodyFile.exists()) {
         this.requestBodyFile.delete();
         this.requestBodyFile = null;
      }

      this.executed = false;
   }

   /**
    * -1 means no body or an unknown length, which is OkHttp's convention for contentLength.
    */
   public long getContentLengthLong() throws IOException {
      this.ensureExecuted();
      return this.response != null && this.response.body() != null ? this.response.body().contentLength() : -1L;
   }

   public void close() {
      this.disconnect();
   }

   private void ensureExecuted() throws IOException {
      if (!this.executed) {
         // Closing first flushes every written byte to the temp file before buildRequestBody reads
         // it.
         closeQuietly(this.requestBodyStream);
         this.requestBodyStream = null;

         try {
            // The labeled block lets the default-TLS path skip the plain execution below while
            // still falling through to set executed.
            request: {
               if ("https".equalsIgnoreCase(this.url.getProtocol()) && !this.disableHostnameVerification) {
                  // Once the fallback TLS configuration has worked, it is used directly for later requests.
                  if (SSLBootstrap.shouldPreferFallbackTls()) {
                     SSLBootstrap.TlsConfig stickyFallbackTls = SSLBootstrap.buildFallbackTlsConfig();
                     if (stickyFallbackTls != null) {
                        if (Updater.TRACE) {
                           System.err.println("InstallerHttpConnection: using sticky fallback TLS configuration.");
                        }

                        this.response = this.executeInternal(stickyFallbackTls);
                        this.executed = true;
                        return;
                     }
                  }

                  // Used when the fallback is not preferred or could not be built; an SSLException
                  // here goes to the catch below.
                  SSLBootstrap.TlsConfig defaultTls = SSLBootstrap.buildDefaultTlsConfig();
                  this.response = this.executeInternal(defaultTls);
                  break request;
               }

               // Plain http, and https with verification disabled, get no TlsConfig.
               this.response = this.executeInternal(null);
            }

            this.executed = true;
            return;
         } catch (SSLException sslException) {
            // The fallback retry applies only to https with verification on; otherwise the SSL
            // error is rethrown unchanged.
            if ("https".equalsIgnoreCase(this.url.getProtocol()) && !this.disableHostnameVerification) {
               try {
                  if (Updater.TRACE) {
                     System.err.println("Default JVM SSL trust failed; retrying with bundled fallback certificates.");
                  }

                  SSLBootstrap.TlsConfig fallbackTls = SSLBootstrap.buildFallbackTlsConfig();
                  // With no fallback setup, the original SSL error is rethrown.
                  if (fallbackTls == null) {
                     throw sslException;
                  }

                  // The fallback is marked preferred before the retry result is known, so later
                  // connections take the sticky path even if this retry fails.
                  SSLBootstrap.markFallbackTlsPreferred();
                  if (Updater.TRACE) {
                     System.err.println("Fallback trust installed successfully; retrying SSL operation.");
                  }

                  this.response = this.executeInternal(fallbackTls);
                  this.executed = true;
                  return;
               } catch (IOException ioe) {
                  // IOExceptions, including a second SSLException, pass through as they are;
                  // anything else, such as a GeneralSecurityException from client setup, is
                  // wrapped with the URL.
                  throw ioe;
               } catch (Exception ex) {
                  throw new IOException("Unable to execute request to " + this.url + " (" + ex.getMessage() + ")", ex);
               }
            } else {
               throw sslException;
            }
         } catch (IOException ioe) {
            throw ioe;
         } catch (Exception ex) {
            throw new IOException("Unable to execute request to " + this.url + " (" + ex.getMessage() + ")", ex);
         }
      }
   }

   /**
    * A new client is built on every call, so the timeouts, proxy, cookie jar and TLS setting in
    * effect at that moment are the ones used.
    */
   private Response executeInternal(SSLBootstrap.TlsConfig tlsConfig) throws Exception {
      OkHttpClient client = this.buildClient(tlsConfig);
      Request.Builder requestBuilder = (new Request.Builder()).url(this.url);
      Iterator headerIterator = this.headers.entrySet().iterator();

      while(headerIterator.hasNext()) {
         java.util.Map.Entry entry = (java.util.Map.Entry)headerIterator.next();
         requestBuilder.header((String)entry.getKey(), (String)entry.getValue());
      }

      // Each default is added only when the caller has not set that header. Asking for identity
      // encoding keeps OkHttp from adding gzip and decompressing on its own, so contentLength
      // refers to the bytes actually read.
      if (!this.headers.containsKey("User-Agent")) {
         requestBuilder.header("User-Agent", "Java/" + System.getProperty("java.version"));
      }

      if (!this.headers.containsKey("Accept-Encoding")) {
         requestBuilder.header("Accept-Encoding", "identity");
      }

      if (!this.headers.containsKey("Connection")) {
         requestBuilder.header("Connection", "close");
      }

      // OkHttp rejects a body on GET and requires one for POST, PUT and PATCH. For example, a POST
      // with doOutput off and nothing written gets a null body, the builder throws, and
      // ensureExecuted wraps that as an IOException.
      requestBuilder.method(this.method, this.buildRequestBody());
      Response executedResponse = client.newCall(requestBuilder.build()).execute();
      if (Updater.TRACE) {
         System.err.println("InstallerHttpConnection: response protocol=" + executedResponse.protocol() + " code=" + executedResponse.code() + " message=" + executedResponse.message());
         System.err.println("InstallerHttpConnection: response content-type=" + executedResponse.header("Content-Type"));
         // Only cookie names are traced, meaning the text before the first '='; "sid=abc; Path=/"
         // logs "sid".
         List setCookieHeaders = executedResponse.headers("Set-Cookie");
         if (!setCookieHeaders.isEmpty()) {
            Iterator cookieIterator = setCookieHeaders.iterator();

            while(cookieIterator.hasNext()) {
               String setCookieHeader = (String)cookieIterator.next();
               int separator = setCookieHeader.indexOf('=');
               System.err.println("InstallerHttpConnection: Set-Cookie name=" + (separator >= 0 ? setCookieHeader.substring(0, separator) : setCookieHeader));
            }
         }
      }

      return executedResponse;
   }

   private OkHttpClient buildClient(SSLBootstrap.TlsConfig tlsConfig) throws GeneralSecurityException {
      // The client uses HTTP/1.1 only and does not retry on connection failure, so a failure
      // reaches ensureExecuted once, where the fallback logic can act on it.
      OkHttpClient.Builder builder = (new OkHttpClient.Builder()).connectTimeout(this.connectTimeoutMillis, TimeUnit.MILLISECONDS).readTimeout(this.readTimeoutMillis, TimeUnit.MILLISECONDS).followRedirects(this.followRedirects).followSslRedirects(this.followRedirects).protocols(Collections.singletonList(Protocol.HTTP_1_1)).retryOnConnectionFailure(false);
      // Proxy.NO_PROXY has a null address and is skipped, which leaves OkHttp's default proxy
      // selection in place.
      if (this.proxy != null && this.proxy.address() instanceof InetSocketAddress) {
         builder.proxy(this.proxy);
      }

      if (this.cookieJar != null) {
         builder.cookieJar(this.cookieJar);
      }

      if (tlsConfig != null && "https".equalsIgnoreCase(this.url.getProtocol())) {
         builder.sslSocketFactory(tlsConfig.getSocketFactory(), tlsConfig.getTrustManager());
      }

      if (this.disableHostnameVerification && "https".equalsIgnoreCase(this.url.getProtocol())) {
         com.lanlaza.install.common.InstallerHttpConnection.UnsafeTls unsafeTls = createUnsafeTls();
         builder.sslSocketFactory(unsafeTls.socketFactory, unsafeTls.trustManager);
         builder.hostnameVerifier(new HostnameVerifier() {
            public boolean verify(String hostname, SSLSession session) {
               return true;
            }
         });
      }

      return builder.build();
   }

   private RequestBody buildRequestBody() {
      // Any other method gets no body, even if one was written.
      if (!"POST".equalsIgnoreCase(this.method) && !"PUT".equalsIgnoreCase(this.method) && !"PATCH".equalsIgnoreCase(this.method)) {
         return null;
      } else {
         MediaType mediaType = null;
         // The lookup is exact-case, so a header stored as "content-type" leaves the media type
         // null.
         String headerValue = this.headers.get("Content-Type");
         if (headerValue != null && !headerValue.trim().isEmpty()) {
            mediaType = MediaType.parse(headerValue);
         }

         // A written body takes priority; with doOutput set and nothing written, an empty body is
         // sent instead.
         if (this.requestBodyFile != null && this.requestBodyFile.exists()) {
            return RequestBody.create(mediaType, this.requestBodyFile);
         } else {
            return this.doOutput ? RequestBody.create(mediaType, EMPTY_BODY) : null;
         }
      }
   }

   private static com.lanlaza.install.common.InstallerHttpConnection.UnsafeTls createUnsafeTls() throws GeneralSecurityException {
      com.lanlaza.install.common.InstallerHttpConnection.TrustAllManager trustManager = new com.lanlaza.install.common.InstallerHttpConnection.TrustAllManager();
      SSLContext sslContext = SSLContext.getInstance("TLS");
      sslContext.init(null, new TrustManager[]{trustManager}, new SecureRandom());
      return new com.lanlaza.install.common.InstallerHttpConnection.UnsafeTls(sslContext.getSocketFactory(), trustManager);
   }

   private static void closeQuietly(Closeable closeable) {
      if (closeable != null) {
         try {
            closeable.close();
         } catch (IOException e) {
         }

      }
   }

   /**
    * The methods are synchronized so one jar can serve connections on different threads. Cookies
    * are kept in one list with no per-host limit.
    */
   public static final class SharedCookieJar implements CookieJar {
      private final List<Cookie> cookies = new ArrayList();

      public synchronized void saveFromResponse(HttpUrl url, List<Cookie> responseCookies) {
         if (responseCookies != null && !responseCookies.isEmpty()) {
            Iterator responseIterator = responseCookies.iterator();

            while(responseIterator.hasNext()) {
               Cookie responseCookie = (Cookie)responseIterator.next();

               // A new cookie replaces any stored one with the same name, domain and path.
               for(int i = this.cookies.size() - 1; i >= 0; --i) {
                  Cookie existingCookie = this.cookies.get(i);
                  if (existingCookie.name().equals(responseCookie.name()) && existingCookie.domain().equals(responseCookie.domain()) && existingCookie.path().equals(responseCookie.path())) {
                     this.cookies.remove(i);
                  }
               }

               // Appended at the end, so the newest copy of a cookie sits last.
               this.cookies.add(responseCookie);
            }

         }
      }

      public synchronized List<Cookie> loadForRequest(HttpUrl url) {
         ArrayList matchingCookies = new ArrayList();

         // Walking backwards means removing an expired entry does not shift unvisited indices; as
         // a result, matches are returned newest first.
         for(int i = this.cookies.size() - 1; i >= 0; --i) {
            Cookie cookie = this.cookies.get(i);
            // Expired cookies are pruned only here, on load. OkHttp gives session cookies a
            // far-future expiry, so they stay for the jar's lifetime.
            if (cookie.expiresAt() < System.currentTimeMillis()) {
               this.cookies.remove(i);
            } else if (cookie.matches(url)) {
               matchingCookies.add(cookie);
            }
         }

         return matchingCookies;
      }
   }

   private static final class TrustAllManager implements X509TrustManager {
      public void checkClientTrusted(X509Certificate[] chain, String authType) {
      }

      public void checkServerTrusted(X509Certificate[] chain, String authType) {
      }

      public X509Certificate[] getAcceptedIssuers() {
         return new X509Certificate[0];
      }
   }

   private static final class UnsafeTls {
      private final SSLSocketFactory socketFactory;
      private final X509TrustManager trustManager;

      private UnsafeTls(SSLSocketFactory socketFactory, X509TrustManager trustManager) {
         this.socketFactory = socketFactory;
         this.trustManager = trustManager;
      }
   }
}
