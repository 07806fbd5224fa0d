/*
 * A MessageHandler that also reports an option and generates output for a transaction type and
 * server.
 */
package com.calrovio.hplus.data.blacklist;

import comet.MessageHandler;

public interface TransactionProcessor extends MessageHandler {

    public String getOption();
    
    public void generate(int transactionType, String serverName);
    
    

}
