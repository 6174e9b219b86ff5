/*
 * Runs ModemConnector.serveRequests so the accept loop runs on its own thread.
 */
package com.torlelor.nowsmsmodem;

class ServerRunnable implements Runnable {

    final ModemConnector modem;

    ServerRunnable(ModemConnector modem)
    {
        this.modem = modem;
    }

    @Override
    public void run()
    {
        modem.serveRequests();
    }

}
