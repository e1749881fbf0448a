/*
 * Holds a text input, eight buttons and five boolean arrays so they can be handed over as a
 * Runnable and later passed, unchanged, to MainActivity.refreshSyncControls. The arrays are kept
 * by reference, so element changes made by that method are seen by anyone else holding the same
 * arrays.
 */
package com.quanefen.offlinesync;

import android.widget.Button;
import android.widget.EditText;

public final class ServerIpDialogRunnable implements Runnable {
    public final boolean[] busy;
    public final EditText address;
    public final Button connect, sync, save, scan, offline, online, phone, close;
    /**
     * The fields are final, so the references never change, but the array elements stay writable.
     */
    public final boolean[] net, localFile, rbs, connected;

    /**
     * Stores each argument as given, with no copying or null checks.
     */
    public ServerIpDialogRunnable(boolean[] busy, EditText address,
                           Button connect, Button sync, Button save, Button scan,
                           Button offline, Button online, Button phone, Button close,
                           boolean[] net, boolean[] localFile, boolean[] rbs, boolean[] connected) {
        this.busy = busy;
        this.address = address;
        this.connect = connect;
        this.sync = sync;
        this.save = save;
        this.scan = scan;
        this.offline = offline;
        this.online = online;
        this.phone = phone;
        this.close = close;
        this.net = net;
        this.localFile = localFile;
        this.rbs = rbs;
        this.connected = connected;
    }

    @Override
    public final void run() {
        // Arguments go out in the same order the constructor took them, which must match the
        // parameter order of the called method.
        MainActivity.refreshSyncControls(
            this.busy, this.address, this.connect, this.sync, this.save, this.scan,
            this.offline, this.online, this.phone, this.close, this.net, this.localFile,
            this.rbs, this.connected
        );
    }
}
