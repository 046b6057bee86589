/*
 * Holds the Service given at construction and returns that same instance from getService, so a
 * bound client can reach the service object directly.
 */
package com.garvario.aghanisyria2016;

import android.app.Service;
import android.os.Binder;

/**
 * Binder handed out by the app's bound services. A client in the same process casts it and asks
 * for the service itself.
 */
public class ServiceBinder extends Binder
{
    private final Service service;

    public ServiceBinder(Service service)
    {
        this.service = service;
    }

    public Service getService()
    {
        return service;
    }
}
