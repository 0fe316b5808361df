package com.belsatra.sdk.event;

import java.util.EnumMap;
import java.util.Map;

import rx.Observable;
import rx.subjects.PublishSubject;

/**
 * One subject per {@link Path}; subscribers see the events posted after they subscribe.
 */
public class EventBus {

    private final Map<Path, PublishSubject<Event>> subjects = new EnumMap<>(Path.class);

    public EventBus() {
        for (Path path : Path.values()) {
            subjects.put(path, PublishSubject.<Event>create());
        }
    }

    public Observable<Event> getObservable(Path path) {
        return subjects.get(path);
    }

    public void post(Path path, Event event) {
        subjects.get(path).onNext(event);
    }
}
