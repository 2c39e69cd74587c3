package com.torravio.util;

/**
 * Reports errors that the program recovers from.
 *
 */
public class Debug
    {
        /**
         * Prints the exception's stack trace to standard error.
         */
        public static void error(Throwable e)
            {
                e.printStackTrace();
            }
    }
