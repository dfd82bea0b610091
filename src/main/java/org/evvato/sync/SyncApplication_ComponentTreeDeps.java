/*
 * Empty final class that declares no fields, constructors or methods.
 */
package org.evvato.sync;

public final class SyncApplication_ComponentTreeDeps {

}
