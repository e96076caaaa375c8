package com.mivaria.operate.api;

/** Stand-in for the channel SDK: told when the user logs out. */
public interface TheeUserListener {
    void onLogout();
}
