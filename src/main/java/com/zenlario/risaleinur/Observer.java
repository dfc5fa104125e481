/*
 * Listener with two callbacks: one for a change, one carrying an error message.
 */
package com.zenlario.risaleinur;

public interface Observer {

    void update();

    void onError(String message);
}
