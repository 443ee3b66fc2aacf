/*
 * Event bus: postEvent pushes any object to current subscribers, and observerFor yields only
 * events of the given class, so late subscribers miss earlier events.
 */
package com.evsanor.pressreader.android.core.utils;

import rx.Observable;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import rx.subjects.Subject;

public class RxBus {

    private final Subject<Object, Object> _bus = new SerializedSubject<>(PublishSubject.create());

    public void postEvent(Object event) {
        _bus.onNext(event);
    }

    public <E> Observable<E> observerFor(Class<E> type) {
        return _bus.ofType(type);
    }
}
