package com.belsatra.sdk.event;

/**
 * An event posted on the {@link EventBus}.
 */
public class Event {
    public final Status status;
    public final Type type;
    public final Object object;

    public Event(Status status, Type type, Object object) {
        this.status = status;
        this.type = type;
        this.object = object;
    }
}
