// Stand-in for OkGo's request (not served by the registries): a GET built on okhttp.
package com.lzy.okgo.request.base;

import com.lzy.okgo.OkGo;

import okhttp3.Call;
import okhttp3.OkHttpClient;

public class Request {
    final okhttp3.Request.Builder builder;
    OkHttpClient client = OkGo.getInstance().getOkHttpClient();

    public Request(String url) {
        builder = new okhttp3.Request.Builder().url(url).get();
    }

    public Request headers(String name, String value) {
        builder.header(name, value);
        return this;
    }

    public Request client(OkHttpClient client) {
        this.client = client;
        return this;
    }

    public Call getRawCall() {
        return client.newCall(builder.build());
    }
}
