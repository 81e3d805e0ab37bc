/*
 * Collects callback names in call order in a thread-safe list. The latest response, error and
 * progress values are kept in volatile fields, so the test thread sees what the task thread wrote.
 */
package com.huawei.tep.component.net.http;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Records the callbacks a task makes, in order, with what they carry.
 */
class RecordingCallback implements IHttpCallback {

    /**
     * Each entry is a fixed word; response-code calls add the status, as in "code 206".
     */
    final List<String> events = new CopyOnWriteArrayList<String>();

    volatile IResponse response;

    volatile Throwable error;

    volatile long total;

    volatile long current;

    @Override
    public void onStart(IHttpRequest request) {
        events.add("start");
    }

    @Override
    public void onResponseCode(IHttpRequest request, IResponse response) {
        events.add("code " + response.getResponseCode());
    }

    @Override
    public void onResult(IHttpRequest request, IResponse response) {
        this.response = response;
        events.add("result");
    }

    @Override
    public void onError(IHttpRequest request, Throwable e) {
        error = e;
        events.add("error");
    }

    @Override
    public void onCancel(IHttpRequest request) {
        events.add("cancel");
    }

    @Override
    public void onPause(IHttpRequest request) {
        events.add("pause");
    }

    @Override
    public void onProcess(IHttpRequest request, long total, long current) {
        this.total = total;
        this.current = current;
    }

    @Override
    public void onFinish(IHttpRequest request) {
        events.add("finish");
    }
}
