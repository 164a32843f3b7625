/*
 * Abstract base for implementing the IAsyncResultReceiver Binder callback by subclassing its Stub.
 */
package com.zenralix.security.service.core.sdk;

public abstract class AsyncResultReceiver extends IAsyncResultReceiver.Stub {
}
