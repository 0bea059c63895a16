package com.evvolia.inappbilling.util;

/**
 * A billing call that could not complete.
 */
public class IabException extends Exception {
}
