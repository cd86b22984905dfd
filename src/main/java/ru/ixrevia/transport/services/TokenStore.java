/*
 * Reads and writes the token, its status and the previous token in the private shared-preferences
 * file "token". Changes go through a TokenEditor whose setters chain, and save commits them with
 * apply.
 */
package ru.ixrevia.transport.services;

import android.content.Context;
import android.content.SharedPreferences;

public class TokenStore {
    private final SharedPreferences prefs;

    public static class TokenEditor {
        private final SharedPreferences.Editor editor;

        public void save() {
            // Nothing is written until save is called; an editor dropped without it discards its
            // changes.
            this.editor.apply();
        }

        public TokenEditor setStatus(TokenStatus status) {
            // Stored by constant name, so renaming a TokenStatus constant leaves saved values
            // unreadable.
            this.editor.putString("tokenStatus", status.name());
            return this;
        }

        public TokenEditor setToken(String token) {
            this.editor.putString("token", token);
            return this;
        }

        /**
         * Null removes the key instead of storing null, so getOldToken then returns its null
         * default.
         */
        public TokenEditor setOldToken(String oldToken) {
            if (oldToken != null) {
                this.editor.putString("oldToken", oldToken);
            } else {
                this.editor.remove("oldToken");
            }
            return this;
        }

        private TokenEditor(SharedPreferences prefs) {
            this.editor = prefs.edit();
        }
    }

    public TokenStore(Context ctx) {
        this.prefs = ctx.getSharedPreferences("token", 0);
    }

    public String getToken() {
        return this.prefs.getString("token", null);
    }

    public TokenEditor edit() {
        return new TokenEditor(this.prefs);
    }

    public TokenStatus getStatus() {
        // A missing status reads as None; a stored name that matches no constant makes valueOf
        // throw.
        return TokenStatus.valueOf(this.prefs.getString("tokenStatus", TokenStatus.None.name()));
    }

    public String getOldToken() {
        return this.prefs.getString("oldToken", null);
    }
}
