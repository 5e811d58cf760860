/*
 * A JSON object that carries the event name under a reserved key, and the bus routes each event by
 * that name.
 */
package com.fm.lib.communication.eventbus;

import io.reactivex.annotations.NonNull;

public class Event extends Params implements EventBus.Event {

    private static final String EVENT_NAME_KEY = "BUS_EVENT_NAME";

    public Event(@NonNull String eventName) {
        this.put(EVENT_NAME_KEY, eventName);
    }

    public Event(@NonNull String jsonString, String eventName) {
        super(jsonString);
        // With a null name, any name key already present in the parsed JSON is kept.
        if (eventName != null) {
            this.put(EVENT_NAME_KEY, eventName);
        }
    }

    @Override
    public String getName() {
        return this.getString(EVENT_NAME_KEY);
    }
}
