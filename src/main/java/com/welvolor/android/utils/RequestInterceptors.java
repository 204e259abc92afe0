/*
 * Builds three OkHttp interceptors: debug logging, timeout retry with redirect following, and
 * injection of shared device and SDK parameters into request bodies. The form and multipart
 * helpers append the same 21 common fields in the same order. formDataToJson only turns logged
 * multipart text into JSON. The other helpers serve the retry interceptor. The interceptors share
 * no state; each reads SdkData and BRUtils at call time.
 */
package com.welvolor.android.utils;

import okhttp3.FormBody;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import com.welvolor.android.core.SdkData;
import com.welvolor.android.data.SdkConstants;

/**
 *
 * HTTP 请求拦截器
 *
 */
public class RequestInterceptors {

    /**
     * 日志拦截器
     *
     * @return 拦截器
     */
    public static Interceptor createLoggingInterceptor() {
        // Logs the method, URL, headers and body of each request, then the elapsed time, headers
        // and body of the response. The response itself is returned unchanged.
        return new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                // Outside debug mode the request is passed straight on and no body is read or
                // buffered.
                if (!SdkData.isDebugMode()) {
                    return chain.proceed(chain.request());
                }
                String requestBody = null; // 请求体
                Request request = chain.request(); // 获取原始请求
                RequestBody body = request.body(); // 获取请求体
                BRLogger.d("=> %s: %s", request.method(), request.url()); // 打印请求方法 + 地址
                for (String key : request.headers().names()) {
                    BRLogger.d("=> %s: %s", key, request.header(key)); // 采集请求头
                }
                if (BRUtils.isNotEmpty(body)) {
                    // The body is written into a local buffer only so it can be read as text. The
                    // request sent on still carries its own body object.
                    Buffer buffer = new Buffer(); // 缓存数据结构
                    body.writeTo(buffer); // 写入到缓存
                    Charset charset = Charset.forName("UTF-8"); // 默认 UTF-8
                    MediaType contentType = body.contentType(); // 获取请求体的编码
                    if (BRUtils.isNotEmpty(contentType)) {
                        // charset() returns the charset declared in the content type, or the given
                        // UTF-8 when none is declared.
                        charset = contentType.charset(Charset.forName("UTF-8"));
                    }
                    if (BRUtils.isEmpty(charset)) {
                        charset = Charset.forName("UTF-8");
                    }
                    requestBody = buffer.readString(charset);
                    // Multipart text is turned into a JSON object of name/value pairs. A body that
                    // matches no part, such as a URL-encoded form, comes back as {}.
                    requestBody = formDataToJson(requestBody); // 如果请求体是 Form 表单的形式，这里将数据转成 JSON
                }
                BRLogger.d("=> %s", BRUtils.fmtNull(requestBody)); // 打印请求体
                long startTime = System.nanoTime(); // 请求开始时间
                Response response = chain.proceed(request); // 继续执行请求
                long executeTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTime); // 请求执行时间
                ResponseBody responseBody = response.body(); // 获取请求响应体
                BufferedSource source = responseBody.source(); // 请求缓冲区资源
                // Asking for Long.MAX_VALUE bytes pulls the whole response body into the source's
                // buffer before it is logged.
                source.request(Long.MAX_VALUE); // 读取完整的响应体
                Buffer buffer = source.getBuffer(); // 缓存数据结构
                Charset charset = Charset.forName("UTF-8"); // 默认 UTF-8
                MediaType contentType = responseBody.contentType(); // 获取响应体的编码
                if (BRUtils.isNotEmpty(contentType)) {
                    // An unknown charset name makes charset() throw UnsupportedCharsetException;
                    // the log then falls back to UTF-8.
                    try {
                        charset = contentType.charset(Charset.forName("UTF-8"));
                    } catch (UnsupportedCharsetException charsetError) {
                        charset = Charset.forName("UTF-8");
                    }
                }
                if (BRUtils.isEmpty(charset)) {
                    charset = Charset.forName("UTF-8");
                }
                // Reads from a clone, so the buffered bytes are still there for whoever reads the
                // returned response.
                String responseViewText = buffer.clone().readString(charset);
                BRLogger.d("=> %dms <=", executeTime); // 打印响应耗时
                for (String key : response.headers().names()) {
                    BRLogger.d("<= %s: %s", key, response.header(key)); // 采集响应头
                }
                BRLogger.d("<= %s", responseViewText); // 打印响应体
                return response; // 返回请求响应
            }
        };
    }

    /**
     * Retry拦截器
     *
     * @param maxRetries           重试次数
     * @param followRedirects   是否跟随重定向
     * @return 拦截器
     */
    public static Interceptor createRetryInterceptor(final int maxRetries, final boolean followRedirects) {
        // Sends the request, retrying once on a socket timeout. If followRedirects is set, it then
        // follows 3xx responses. Finally it resends non-successful responses up to maxRetries
        // times.
        return new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                // The request is rebuilt once; each redirect then takes the place of the request it
                // came from, so retries send the last target.
                Request request = chain.request().newBuilder().build(); // 构建请求
                Response response = proceedWithRetry(chain, request); // 代理发起请求，超时则重试
                // Redirects are followed up to 20 times, so a loop of 3xx responses with a Location
                // header ends with the last 3xx response.
                int redirects = 0;
                // The post-increment allows at most 20 followed redirects. With redirects at 20,
                // the check fails and the 21st 3xx response is returned as it is.
                while ((followRedirects) && (isRedirectCode(response.code())) && (redirects++ < 20)) {
                    String locationHeader = response.headers().get("Location"); // 重定向地址
                    BRLogger.d("=> %d: %s", response.code(), locationHeader); // 打印重定向地址
                    if (BRUtils.isNotEmpty(locationHeader)) {
                        // Builds the next URL from the current request URL and the Location value
                        // with BRUtils.fmtUrl.
                        String url = BRUtils.fmtUrl(request.url().toString(), locationHeader);
                        Request redirectRequest = request.newBuilder()
                                .headers(request.headers()) // 重新构造头部，保留用户request的头部
                                .header("Referer", request.url().toString()) // 设置referer
                                .url(url)
                                .build();
                        // The previous response is closed before calling proceed again, so its
                        // connection is released first.
                        response.close(); // 关闭前一个response的connection
                        request = redirectRequest;
                        response = chain.proceed(redirectRequest); // 代理发起请求
                    } else {
                        break; // 没有重定向地址，无法继续跟随
                    }
                }
                // A negative maxRetries counts as 0. For maxRetries 2, counter starts at 2, so at
                // most two more calls are made.
                int counter = Math.max(maxRetries, 0);
                // Retries send the last redirect target's request, and are not guarded against
                // timeouts like the first call.
                while ((!response.isSuccessful()) && (counter-- > 0)) {
                    // The logged number is the count of retries left after this one, so maxRetries
                    // 2 logs 1, then 0.
                    BRLogger.d("=> %d. %s", counter, request.url());
                    response.close(); // 关闭 response
                    response = chain.proceed(request); // 代理发起请求
                }
                return response; // 返回最终的Response
            }
        };
    }

    /**
     * 添加公共表单请求参数
     *
     * @param originalBody 原始的表单
     * @return 新的 Bodys
     */
    private static FormBody addCommonFormParams(FormBody originalBody) {
        // Original pairs are copied with addEncoded so already-encoded names and values are not
        // encoded twice. The common fields are appended after them, so a name the caller already
        // set appears twice.
        FormBody.Builder builder = new FormBody.Builder(); // Body 构造器
        for (int each = 0; each < originalBody.size(); each++) {
            builder.addEncoded(originalBody.encodedName(each), originalBody.encodedValue(each)); // 加入原始的表单数据
        }
        builder.add("appId", BRUtils.fmtNull(SdkData.getAppId()));
        builder.add("appKey", BRUtils.fmtNull(SdkData.getAppKey()));
        builder.add("gamePlatform", "android");
        builder.add("sdkPlatform", BRUtils.fmtNull(SdkData.getSdkPlatform()));
        builder.add("sdkVersion", SdkConstants.SDK_VERSION_NAME);
        builder.add("sdkVersionCode", String.valueOf(SdkConstants.SDK_VERSION_CODE));
        builder.add("runRomSystem", "android");
        builder.add("channelCode", BRUtils.fmtNull(SdkData.getChannelCode()));
        builder.add("network", BRUtils.fmtNull(BRUtils.getNetworkType()));
        builder.add("phoneModel", BRUtils.fmtNull(BRUtils.getDeviceModel()));
        builder.add("deviceId", BRUtils.fmtNull(BRUtils.getDeviceId()));
        builder.add("mac", BRUtils.fmtNull(BRUtils.getMacAddress()));
        builder.add("adid", BRUtils.fmtNull(BRUtils.getAndroidId()));
        builder.add("imei", BRUtils.fmtNull(BRUtils.getImei()));
        builder.add("oaid", BRUtils.fmtNull(SdkData.getDeviceOaid()));
        // The emulator check is sent as "1" or "0".
        builder.add("simulator", BRUtils.isEmulator() ? "1" : "0");
        // Concatenating with "" turns the numeric version code into text.
        builder.add("gVerCode", "" + BRUtils.getVersionCode());
        builder.add("gVerName", BRUtils.fmtNull(BRUtils.getVersionName()));
        builder.add("userToken", BRUtils.fmtNull(SdkData.getLoggedInUserId()));
        // language is the one value added without fmtNull.
        builder.add("language", SdkData.getLanguage());
        builder.add("trumpetToken", BRUtils.fmtNull(SdkData.getLoginToken()));
        return builder.build();
    }

    /**
     * 公共参数拦截器
     *
     * @return 拦截器
     */
    public static Interceptor createCommonParamsInterceptor() {
        // Adds the common SDK and device fields to the body of every non-GET request, then sends a
        // rebuilt request with the same URL and method.
        return new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException { // 拦截请求
                Request originalRequest = chain.request();
                RequestBody originalBody = originalRequest.body();
                RequestBody newBody = null;

                // Only non-GET requests get the common parameters, in a form or multipart body; other
                // bodies are sent as they are, and GET requests keep their URL and pass a null body.
                if (!originalRequest.method().toUpperCase().equals("GET")) {
                    // A non-GET request with no body gets a new form that holds only the common
                    // fields.
                    if (BRUtils.isEmpty(originalBody)) {
                        newBody = addCommonFormParams(new FormBody.Builder().build());
                    } else if (originalBody instanceof FormBody) {
                        newBody = addCommonFormParams((FormBody) originalBody);
                    } else if (originalBody instanceof MultipartBody) {
                        newBody = addCommonMultipartParts((MultipartBody) originalBody);
                    } else {
                        // Any other body type, such as JSON, is sent unchanged and without the
                        // common fields.
                        newBody = originalBody;
                    }
                }

                // For GET requests newBody is still null, so the rebuilt request carries no body.
                Request.Builder builder = originalRequest.newBuilder().url(originalRequest.url()).method(originalRequest.method(), newBody);
                return chain.proceed(builder.build()); // 发起请求
            }
        };
    }

    /**
     * 添加公共 multipart body 部分参数
     *
     * @param originalPart 原始的文件部分
     * @return 新的 Bodys
     */
    private static MultipartBody addCommonMultipartParts(MultipartBody originalPart) {
        // The new body is always of type multipart/form-data, whatever subtype the original had.
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM); // multipart 构造器

        for (int each = 0; each < originalPart.size(); each++) {
            // Original parts are carried over with their own headers and bodies, ahead of the
            // common fields.
            builder.addPart(originalPart.part(each)); // 加入原始的文件部分
        }
        builder.addFormDataPart("appId", BRUtils.fmtNull(SdkData.getAppId()));
        builder.addFormDataPart("appKey", BRUtils.fmtNull(SdkData.getAppKey()));
        builder.addFormDataPart("gamePlatform", "android");
        builder.addFormDataPart("sdkPlatform", BRUtils.fmtNull(SdkData.getSdkPlatform()));
        builder.addFormDataPart("sdkVersion", SdkConstants.SDK_VERSION_NAME);
        builder.addFormDataPart("sdkVersionCode", String.valueOf(SdkConstants.SDK_VERSION_CODE));
        builder.addFormDataPart("runRomSystem", "android");
        builder.addFormDataPart("channelCode", BRUtils.fmtNull(SdkData.getChannelCode()));
        builder.addFormDataPart("network", BRUtils.fmtNull(BRUtils.getNetworkType()));
        builder.addFormDataPart("phoneModel", BRUtils.fmtNull(BRUtils.getDeviceModel()));
        builder.addFormDataPart("deviceId", BRUtils.fmtNull(BRUtils.getDeviceId()));
        builder.addFormDataPart("mac", BRUtils.fmtNull(BRUtils.getMacAddress()));
        builder.addFormDataPart("adid", BRUtils.fmtNull(BRUtils.getAndroidId()));
        builder.addFormDataPart("imei", BRUtils.fmtNull(BRUtils.getImei()));
        builder.addFormDataPart("oaid", BRUtils.fmtNull(SdkData.getDeviceOaid()));
        builder.addFormDataPart("simulator", BRUtils.isEmulator() ? "1" : "0");
        builder.addFormDataPart("gVerCode", "" + BRUtils.getVersionCode());
        builder.addFormDataPart("gVerName", BRUtils.fmtNull(BRUtils.getVersionName()));
        builder.addFormDataPart("userToken", BRUtils.fmtNull(SdkData.getLoggedInUserId()));
        builder.addFormDataPart("language", SdkData.getLanguage());
        builder.addFormDataPart("trumpetToken", BRUtils.fmtNull(SdkData.getLoginToken()));
        return builder.build();
    }

    /**
     * 代理发起请求，连接超时后重新发起
     *
     * @param chain    拦截器链
     * @param request  请求
     * @return 响应对象
     */
    private static Response proceedWithRetry(Interceptor.Chain chain, Request request) throws IOException {
        // Makes one call and, on SocketTimeoutException only, exactly one more. A second timeout
        // or any other IOException goes to the caller.
        Response response;
        try {
            response = chain.proceed(request); // 尝试发起请求
        } catch (SocketTimeoutException e) { // 捕获连接超时异常
            BRLogger.e(e, "Connection timed out");
            // One more attempt; a second timeout is thrown to the caller.
            response = chain.proceed(request); // 超时后重试
        }
        return response;
    }

    /**
     * Form 表单数据转成 JSON 格式
     *
     * @param formData 表单数据
     * @return JSON
     */
    private static String formDataToJson(String formData) {
        // Each match starts at a line beginning with --, then takes a line with name="...", skips
        // one more line, needs a blank line, and captures the value up to the end of its line. A
        // value that spans several lines keeps only its first line.
        String pattern = "--.*\r\n.* name=\"([^\"]+)\"\r\n.*\r\n[ ]*\r\n([^\r\n]*)"; // 定义正则表达式，匹配表单数据项中的名字和值
        Pattern regex = Pattern.compile(pattern);
        Matcher matcher = regex.matcher(formData);
        try {
            JSONObject jsonObject = new JSONObject();
            while (matcher.find()) {
                String name = matcher.group(1);
                String value = matcher.group(2);
                jsonObject.put(name, value);
            }
            // The input is replaced by the JSON text even when nothing matched, which gives {}.
            formData = jsonObject.toString();
        } catch (Throwable convertError) {
            // If building the JSON fails, the original form text is returned for logging.
            BRLogger.e(convertError, "Conversion failed");
        }
        return formData;
    }

    /**
     * 判断是否为重定向状态码
     *
     * @param code 状态码
     * @return 是否为重定向状态码
     */
    private static boolean isRedirectCode(int code) {
        // Covers 300 through 399 inclusive. For example, 304 counts as a redirect, and when it has
        // no Location header the redirect loop stops at it.
        return (code >= 300) && (code < 400);
    }
}
