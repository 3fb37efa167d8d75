/*
 * A Binder that a local service returns from onBind, giving clients in the same process the
 * service object itself.
 */
package com.elnetec.session;

import android.os.Binder;

/**
 * Binder handed to clients bound to a local service; gives them the service instance.
 */
public class XmppBinder<T> extends Binder {

    private final T service;

    public XmppBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
