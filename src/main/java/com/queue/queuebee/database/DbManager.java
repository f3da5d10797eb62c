/*
 * An empty class in the database package, with no state or behaviour.
 */
package com.queue.queuebee.database;

public class DbManager {
}
