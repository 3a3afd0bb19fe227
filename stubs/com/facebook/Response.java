// Stand-in for the Facebook SDK's Response: only ever carries the error saying no request was
// sent.
package com.facebook;

public class Response {

    private final String error;

    Response(String error) {
        this.error = error;
    }

    @Override
    public String toString() {
        return "Response{error=" + error + "}";
    }
}
