/*
 * A checked exception the pool throws when it cannot open a connection.
 */
package com.calrovio.hplus.data.blacklist;

public class ServiceException extends Exception {

    public ServiceException(String s)
    {
        super(s);
    }

}
