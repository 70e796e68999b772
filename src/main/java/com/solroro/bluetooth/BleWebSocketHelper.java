/*
 * Declares a public class with no fields or methods.
 */
package com.solroro.bluetooth;

public class BleWebSocketHelper {

}
