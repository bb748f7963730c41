package com.melredor.sdk;

/**
 * An order kept for looking up later. ManLingSDK only declares a list of them; no member is read.
 */
public class OrderFind {
}
