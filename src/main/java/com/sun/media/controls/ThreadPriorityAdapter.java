/*
 * Control of the priority of a capture thread. The base keeps the value; subclasses apply it to
 * their thread by overriding setThreadPriority. Its component is a list of the priorities.
 */
package com.sun.media.controls;

import java.awt.Component;

import javax.media.Control;
import javax.swing.JComboBox;

public class ThreadPriorityAdapter implements Control {

    protected int value = Thread.NORM_PRIORITY;

    public int getThreadPriority() {
        return value;
    }

    public void setThreadPriority(int priority) {
        value = priority;
    }

    public String getName() {
        return "Thread priority";
    }

    public Component getControlComponent() {
        final JComboBox<Integer> box = new JComboBox<Integer>();
        for (int p = Thread.MIN_PRIORITY; p <= Thread.MAX_PRIORITY; p++) {
            box.addItem(p);
        }
        box.setSelectedItem(getThreadPriority());
        box.setToolTipText(getName());
        box.addActionListener(e -> setThreadPriority((Integer) box.getSelectedItem()));
        return box;
    }
}
