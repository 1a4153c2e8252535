/*
 * Package-private abstract base for Dispatcher listeners; it adds no members of its own.
 */
package app.shared;

import app.dispatch.Dispatcher.Listener;

abstract class AbstractHandler implements Listener {
}
