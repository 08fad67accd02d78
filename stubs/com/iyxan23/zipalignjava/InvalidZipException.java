/*
 * Stand-in for the zipalign-java library, which no registry here serves: thrown when the input
 * is not a zip archive that ZipAlign can read.
 */
package com.iyxan23.zipalignjava;

public class InvalidZipException extends Exception {
    public InvalidZipException(String message) {
        super(message);
    }
}
