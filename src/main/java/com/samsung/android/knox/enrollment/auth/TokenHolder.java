/*
 * Wraps a single Knox Token, set at construction, and returns it unchanged through its getter.
 */
package com.samsung.android.knox.enrollment.auth;

import com.samsung.android.knox.enrollment.Model.Token.Token;

/**
 * Contains a Knox {@link Token}
 */
public class TokenHolder {

    private Token token;

    public TokenHolder(Token token) {
        this.token = token;
    }

    public Token getToken() {
        return token;
    }

}
