/*
 * Abstract event base that implements Tracked and gives subclasses getThrowable to supply the
 * Throwable it carries.
 */
package app.error;

import app.event.BaseEvent;
import app.event.Tracked;

public abstract class ThrowableEvent
    extends BaseEvent
    implements Tracked
{
    public abstract Throwable getThrowable();

}
