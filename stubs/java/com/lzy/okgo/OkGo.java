// Stand-in for the OkGo HTTP library (not served by the registries): it hands on to okhttp.
package com.lzy.okgo;

import com.lzy.okgo.request.base.Request;

import okhttp3.OkHttpClient;

public class OkGo {
    static final OkGo INSTANCE = new OkGo();
    final OkHttpClient client = new OkHttpClient();

    public static OkGo getInstance() { return INSTANCE; }

    public OkHttpClient getOkHttpClient() { return client; }

    public static Request get(String url) { return new Request(url); }
}
