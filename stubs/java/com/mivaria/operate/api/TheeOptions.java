package com.mivaria.operate.api;

import android.app.Activity;

/** Stand-in for the channel SDK: init options. */
public class TheeOptions {
    final String gameId;
    final int orientation;
    final boolean compatNotch;

    private TheeOptions(Builder builder) {
        gameId = builder.gameId;
        orientation = builder.orientation;
        compatNotch = builder.compatNotch;
    }

    public static class Builder {
        private String gameId = "";
        private int orientation;
        private boolean compatNotch;

        public Builder(Activity activity) {
        }

        public Builder setGameId(String gameId) {
            this.gameId = gameId;
            return this;
        }

        public Builder setOrientation(int orientation) {
            this.orientation = orientation;
            return this;
        }

        public Builder compatNotch(boolean compatNotch) {
            this.compatNotch = compatNotch;
            return this;
        }

        public TheeOptions build() {
            return new TheeOptions(this);
        }
    }
}
