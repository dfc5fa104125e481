/*
 * Contract for registering and removing Observers and sending them updates or error messages.
 */
package com.zenlario.risaleinur;

public interface Subject {

    void registerObserver(Observer observer);

    void removeObserver(Observer observer);

    void notifyObservers();

    void sendErrorObservers(String message);
}
