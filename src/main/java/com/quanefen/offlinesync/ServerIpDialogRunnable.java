/*
 * Holds a text input, eight buttons and five boolean arrays so they can be handed over as a
 * Runnable and later passed, unchanged, to MainActivity._lambda$showServerIpDialog$6. The arrays
 * are kept by reference, so element changes made by that method are seen by anyone else holding
 * the same arrays.
 */
package com.quanefen.offlinesync;

import android.widget.Button;
import android.widget.EditText;

public final class ServerIpDialogRunnable implements Runnable {
    public final boolean[] state;
    public final EditText input;
    public final Button button0, button1, button2, button3, button4, button5, button6, button7;
    /**
     * The fields are final, so the references never change, but the array elements stay writable.
     */
    public final boolean[] stateA, stateB, stateC, stateD;

    /**
     * Stores each argument as given, with no copying or null checks.
     */
    public ServerIpDialogRunnable(boolean[] state, EditText input,
                           Button button0, Button button1, Button button2, Button button3,
                           Button button4, Button button5, Button button6, Button button7,
                           boolean[] stateA, boolean[] stateB, boolean[] stateC, boolean[] stateD) {
        this.state = state;
        this.input = input;
        this.button0 = button0;
        this.button1 = button1;
        this.button2 = button2;
        this.button3 = button3;
        this.button4 = button4;
        this.button5 = button5;
        this.button6 = button6;
        this.button7 = button7;
        this.stateA = stateA;
        this.stateB = stateB;
        this.stateC = stateC;
        this.stateD = stateD;
    }

    @Override
    public final void run() {
        // Arguments go out in the same order the constructor took them, which must match the
        // parameter order of the called method.
        MainActivity._lambda$showServerIpDialog$6(
            this.state, this.input, this.button0, this.button1, this.button2, this.button3,
            this.button4, this.button5, this.button6, this.button7, this.stateA, this.stateB,
            this.stateC, this.stateD
        );
    }
}
