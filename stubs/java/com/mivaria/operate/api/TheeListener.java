package com.mivaria.operate.api;

/** Stand-in for the channel SDK: the result of a call. */
public interface TheeListener {
    void onResult(boolean success, int code, String message);
}
