package com.mivaria.operate.api;

/** Stand-in for the channel SDK: the result of a call that answers with data. */
public interface TheeDataListener<T> {
    void onResult(boolean success, int code, String message, T data);
}
