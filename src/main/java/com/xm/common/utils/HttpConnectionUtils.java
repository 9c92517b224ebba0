/*
 * Builds HttpURLConnection requests and returns their response bodies as text. getConnection opens
 * an HTTP or HTTPS connection and sets the method, timeouts, a form Content-Type, a browser
 * User-Agent and caller headers. connect then writes any POST body and connects, and
 * getResponseText reads the result and disconnects. getUrl turns a parameter map into a
 * form-encoded string used as the GET query or the POST body. Redirects are followed by hand with
 * two per-thread values, the headers saved by connect and a count of 302s, so a chain of redirects
 * on one thread shares one limit.
 */
package com.xm.common.utils;

import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

public class HttpConnectionUtils {
    public static final String DEFAULT_ENCODE="UTF-8";
    static final String TAG="HttpConnectionUtils";
    private static final String EMPTY = "";
    private static final String URL_PARAM_CONNECT_FLAG = "&";
    public static final String GET = "GET";
    public static final String POST = "POST";
    public static final String URL_PARAM_DECODECHARSET_GBK = "UTF-8";
    /**
     * Counts the consecutive 302s followed on this thread; any non-302 response, or going past the
     * limit, clears it.
     */
    static ThreadLocal<Integer> redirectCount =new ThreadLocal<>();
    /**
     * Per-thread request headers of the current connection, read in connect before the connection
     * is made, as they can't be read after it. A 302 sends them again.
     */
    static ThreadLocal<Map<String,String>> requestHeaders =new ThreadLocal<>();
    /**
     * Both timeouts are in milliseconds, 25 seconds each for connecting and for reading.
     */
    private static int connectionTimeOut = 25000;
    private static int socketTimeOut = 25000;
    static final String DEFAULTUSERAGENT="Mozilla/5.0 (Windows NT 10.0; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/59.0.3067.6 Safari/537.36";

    static final HashMap<String,Object> PARAM_EMPTY=new HashMap<>();

    public static String post(String path, String[] key, Object[] value)throws Exception {
        Map<String ,Object> params=getParameters(key,value);
        return post(path,params);
    }

    public static String post(String path, Map<String ,Object> params)throws Exception {
        return post(path, params, DEFAULT_ENCODE);
    }

    public static String post(String path)throws Exception {
        return post(path, DEFAULT_ENCODE);
    }

    public static String post(String path,  String charset)throws Exception {
        // With no params getUrl yields an empty string, so the body is empty.
        return post(path, null, charset);
    }

    public static String post(String path, Map<String ,Object> params, String charset)throws Exception {
        // The method is fixed here; connect later reads it back to decide whether to write a body.
        HttpURLConnection connection= getConnection(POST,path,null,charset);
        return post(connection, params, charset);
    }

    public static String post(HttpURLConnection connection, Map<String, Object> params)throws Exception {
        return post(connection,params,DEFAULT_ENCODE);
    }

    public static String post(HttpURLConnection connection, Map<String , Object> params, String charset)throws Exception {
        return connect(connection,params,charset);
    }
    public static String get(String path)throws Exception {
        return get(path, null, DEFAULT_ENCODE);
    }

    public static String get(HttpURLConnection connection)throws Exception {
        return connect(connection,null,DEFAULT_ENCODE);
    }

    public static String get(String path, Map<String ,Object> params)throws Exception {
        return get(path,params,DEFAULT_ENCODE);
    }

    public static String get(String path, Map<String ,Object> params, String charset)throws Exception {
        String parameter=getUrl(params,charset);
        Log.d(TAG,"http request url:");
        Log.d(TAG,parameter);
        // The query is joined with & when path already has ? and with ? otherwise: "p?a=1" plus
        // {b=2} gives "p?a=1&b=2". Empty params still append the bare separator.
        return connect(getConnection(GET, path+(path.contains("?")?URL_PARAM_CONNECT_FLAG:"?")+parameter,null,charset), null, charset);
    }

    public static String getUrl(Map<String ,Object> params, String charset) {
        if (params != null && params.keySet().size() != 0) {
            StringBuffer buf = new StringBuffer();
            for (String key : params.keySet()) {
                if (!params.containsKey(key)) {
                    continue;
                }
                String value="";
                // A null value becomes an empty one, giving "key=".
                if (params.get(key)==null){
                    value="";
                }else {
                    value =params.get(key).toString();
                }
                try {
                    // Only values are encoded, and keys go in as given; URLEncoder turns a space
                    // into + and & into %26. If charset is unsupported, the value stays unencoded.
                    value= URLEncoder.encode(value,charset);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                buf.append(key).append("=").append(value);
                buf.append(URL_PARAM_CONNECT_FLAG);
            }
            String url = buf.toString();
            // Drops the trailing &: {a=1, b=2} builds "a=1&b=2&" and returns "a=1&b=2". Pairs
            // follow the map's key order, which is sorted for maps from getParameters.
            if (URL_PARAM_CONNECT_FLAG.equals(url.charAt(url.length() - 1) + EMPTY)) {
                url = url.substring(0, url.length() - 1);

            }
            return url;
        } else {
            return "";
        }
    }
    public static Map<String ,Object> getParameters(String[] keys, Object[] values){
        return getParameters(keys, values,EMPTY,EMPTY);
    }

    /**
     * Pairs keys with values by index. Null values are skipped and the TreeMap sorts the keys.
     * values must be at least as long as keys. A non-empty signKey adds sign under that key.
     */
    public static Map<String ,Object> getParameters(String[] keys, Object[] values, String signKey, String sign){
        Map<String, Object> params = new TreeMap<>();

        if (keys != null && keys.length > 0) {
            for (int i = 0; i < keys.length; i++) {
                if(values[i]!=null) {
                    params.put(keys[i], values[i]);
                }
            }
        }
        if (StringUtils.isNotEmpty(signKey)) {
            params.put(signKey, sign);
        }
        return params;
    }

    public  static HttpURLConnection getConnection(String method, String path, Map<String, String> headers)throws Exception {
        return getConnection(method,path,headers,DEFAULT_ENCODE);
    }
    public  static HttpURLConnection getConnection(String method, String path, Map<String, String> headers, String charset)throws Exception {
        Log.d(TAG,"==========url==========");
        Log.d(TAG,path);
        HttpURLConnection conn=null;
        // The https prefix test is case-sensitive.
        if(isHttps(path)) {
            conn = getHttpsConnection(path);
        }else {
            conn = getHttpConnection(path);
        }
        // Redirects are off so getResponseText sees each 302 and follows it itself, keeping the
        // method and headers.
        conn.setInstanceFollowRedirects(false);
        conn.setConnectTimeout(connectionTimeOut);
        conn.setReadTimeout(socketTimeOut);
        conn.setUseCaches(false);
        conn.setRequestMethod(method);
        // Content-Type is set for GET as well.
        conn.setRequestProperty("Content-Type",
                "application/x-www-form-urlencoded; charset="+charset);
        conn.setRequestProperty("User-Agent",DEFAULTUSERAGENT);
        // Caller headers are applied after the defaults, so a header with the same name replaces
        // Content-Type or User-Agent.
        if(headers!=null&& !headers.isEmpty()){
            for(Map.Entry<String,String> entry:headers.entrySet()){
                conn.setRequestProperty(entry.getKey(),entry.getValue());
            }
        }
        conn.setDoInput(true);
        return conn;
    }


    //https处理
   public static class IgnoreCertificationTrustManger implements X509TrustManager {
        private X509Certificate[] certificates;

        @Override
        public void checkClientTrusted(X509Certificate certificates[], String authType) throws CertificateException {
            if (this.certificates == null) {
                this.certificates = certificates;
            }
        }

        @Override
        public void checkServerTrusted(X509Certificate[] ax509certificate, String s) throws CertificateException {
            if (this.certificates == null) {
                this.certificates = ax509certificate;
            }
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return null;
        }
    }
    public static HttpURLConnection getHttpsConnection(String path)throws Exception {
        // This sets a process-wide system property, not one for this connection alone.
        System.setProperty("https.protocols", "TLSv1.2");
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // default trust managers and hostname verification
        sslContext.init(null, null, new SecureRandom());

        // A new SSLContext is made for every connection.
        SSLSocketFactory ssf = sslContext.getSocketFactory();
        HttpsURLConnection httpsURLConnection = (HttpsURLConnection) new URL(path).openConnection();
        httpsURLConnection.setSSLSocketFactory(ssf);
        return httpsURLConnection;
    }
    public static HttpURLConnection getHttpConnection(String path) throws Exception{
        return (HttpURLConnection) new URL(path).openConnection();
    }

   /**
    * For POST the params go in the body. getUrl encodes them with charset, but the bytes are
    * always written as UTF-8. The body must be written before connect and before the response is
    * read. If writing or connecting fails, the connection is disconnected.
    */
   public static String connect(HttpURLConnection conn, Map<String,Object> params, String charset)throws Exception {
        Map<String,String> headers=new HashMap<>();
        // Each key's value comes from getRequestProperty, and empty values are left out.
        for(String key:conn.getRequestProperties().keySet()){
            String v=conn.getRequestProperty(key);
            if(StringUtils.isNotEmpty(v)) {
                headers.put(key, v);
            }
        }
        requestHeaders.set(headers);
        try {
            if(POST.equals(conn.getRequestMethod())){
                String postData=getUrl(params,charset);
                Log.d(TAG,"==========Post data==========");
                Log.d(TAG,postData);
                // doOutput must be on before getOutputStream is called.
                conn.setDoOutput(true);
                byte[]data= postData.getBytes(DEFAULT_ENCODE);
                try (OutputStream out=conn.getOutputStream()) {
                    out.write(data);
                }
            }
            // For POST, getOutputStream has already opened the connection, so this connect has no
            // effect; for GET the connection opens here.
            conn.connect();
        } catch (Exception e) {
            // The half-used connection is closed before rethrowing, because getResponseText, which
            // normally disconnects, won't run.
            conn.disconnect();
            throw e;
        }
        return getResponseText(conn,charset);
    }
    public static String getResponseText(HttpURLConnection conn) throws Exception {
        return getResponseText(conn,DEFAULT_ENCODE);
    }
    /**
     * Only 200 returns a body. A 302 is followed with the same method and headers up to three
     * times per thread, and the fourth throws. Other codes throw with the error body, empty if there
     * is none. The connection is disconnected in every case.
     */
    public static String getResponseText(HttpURLConnection conn, String charset) throws Exception {
        String result=null;
        try {
            // getResponseCode sends the request if it hasn't been sent yet and waits for the
            // status line.
            int code = conn.getResponseCode();
            Log.d(TAG,"==========response==========");
            Log.d(TAG,"code:"+code);
            if(code==HttpURLConnection.HTTP_OK){
                // Clearing the count on success means the next redirect chain on this thread
                // starts from zero.
                redirectCount.remove();
                InputStream in = conn.getInputStream();
                result = IOUtils.toString(in,charset);
            }else if(code==HttpURLConnection.HTTP_MOVED_TEMP){
                conn.disconnect();
                Integer c=redirectCount.get();
                // The count goes from null to 1, then 2, then 3; a 302 that arrives with it at 3
                // takes the else branch and throws.
                if(c==null||c<3) {
                    if(c==null){
                        c=1;
                    }else{
                        c++;
                    }
                    redirectCount.set(c);

                    // These are the headers connect saved for this request, so Content-Type,
                    // User-Agent and caller headers carry over to the next hop.
                    Map<String,String> headers=requestHeaders.get();
                    String url=conn.getHeaderField("Location");
                    if(StringUtils.isEmpty(url)){
                        // Without a Location header the same URL is requested again.
                        url=conn.getURL().toString();
                    }
                    //重定向时沿用原来的请求方法
                    if(POST.equals(conn.getRequestMethod())){
                        // The follow-up POST goes through connect with null params, so its body is
                        // empty.
                        result=post(getConnection(POST,url,headers),null);
                    }else{
                        result=get(getConnection(GET,url,headers));
                    }

                }else{
                    // The count is cleared before throwing so later requests on this thread start
                    // fresh.
                    redirectCount.remove();
                    throw new RuntimeException("\""+conn.getURL().toString()+"\"重定向次数太多,重新操作!");
                }

            }else{
                redirectCount.remove();
                // getErrorStream is null when the server sent no error body.
                InputStream err=conn.getErrorStream();
                String error=err==null?"":IOUtils.toString(err,charset);
                throw new RuntimeException(error);
            }
        }finally {
            // Cleared here so a later request on this thread can't reuse these headers.
            requestHeaders.remove();
            if (conn != null) {
                conn.disconnect();
            }
        }
        Log.d(TAG,result);
        return result;
    }

    private static boolean isHttps(String path) {
        return path.startsWith("https");
    }

}
