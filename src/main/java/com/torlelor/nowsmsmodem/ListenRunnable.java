/*
 * Runs the owner's blocking discovery listen loop on whatever thread executes it.
 */
package com.torlelor.nowsmsmodem;

class ListenRunnable implements Runnable {
    private final UdpDiscoveryThread owner;

    ListenRunnable(UdpDiscoveryThread owner) {
        this.owner = owner;
    }

    public void run() {
    	owner.listenForDiscovery();
    }
}
