/*
 * Turns a newly opened socket into a ServiceConnection, or throws ServiceException.
 */
package com.calrovio.hplus.data.blacklist;

import java.net.Socket;

public interface ServiceClient {

	ServiceConnection initializeConnection(Socket socket)
			throws ServiceException;

}
