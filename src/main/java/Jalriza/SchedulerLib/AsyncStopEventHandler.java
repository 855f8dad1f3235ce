/*
 * Single-method callback interface; implementers supply handle(), which takes no arguments and
 * returns nothing.
 */
package Jalriza.SchedulerLib;

public interface AsyncStopEventHandler {
 void handle();
}
