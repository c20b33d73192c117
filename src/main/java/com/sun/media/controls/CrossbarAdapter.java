/*
 * Control of a video crossbar: one CrossbarPinInfo per input and output pin, and the routes
 * between them. Subclasses read the pins from the device and route on it by overriding update(),
 * canRouteTo and route.
 */
package com.sun.media.controls;

import com.sun.media.CrossbarPinInfo;

import java.awt.Component;
import java.awt.GridLayout;

import javax.media.Control;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class CrossbarAdapter implements Control {

    /**
     * These pin counts drive the loops of getControlComponent, while getPinInfo checks pin numbers
     * against the array lengths.
     */
    protected int inputCount;
    protected int outputCount;
    protected CrossbarPinInfo[] inputPins;
    protected CrossbarPinInfo[] outputPins;

    public CrossbarAdapter(int inputCount, int outputCount) {
        this.inputCount = inputCount;
        this.outputCount = outputCount;
        // Every slot gets an empty CrossbarPinInfo, so getPinInfo returns null only for numbers
        // out of range, never for one in range.
        inputPins = newPins(inputCount);
        outputPins = newPins(outputCount);
    }

    private static CrossbarPinInfo[] newPins(int count) {
        final CrossbarPinInfo[] pins = new CrossbarPinInfo[count];
        for (int i = 0; i < count; i++) {
            pins[i] = new CrossbarPinInfo();
        }
        return pins;
    }

    public CrossbarPinInfo getPinInfo(int pinNo, boolean isInput) {
        final CrossbarPinInfo[] pins = isInput ? inputPins : outputPins;
        // Out-of-range numbers, negatives included, give null instead of throwing, and canRouteTo
        // relies on that.
        return (pinNo >= 0 && pinNo < pins.length) ? pins[pinNo] : null;
    }

    public boolean canRouteTo(int inputPin, int outputPin) {
        final CrossbarPinInfo in = getPinInfo(inputPin, true);
        final CrossbarPinInfo out = getPinInfo(outputPin, false);
        // Routes are allowed only between pins of the same kind, video to video or audio to audio.
        // For example, with four inputs canRouteTo(4, 0) is false because input 4 gives null.
        return in != null && out != null && in.isVideo == out.isVideo;
    }

    public boolean route(int inputPin, int outputPin) {
        // The base only records the chosen input on the output pin's info; subclasses override
        // this to route on the device.
        outputPins[outputPin].routedToPinNo = inputPin;
        return true;
    }

    /**
     * Does nothing in the base; subclasses reread the pin infos from the device here.
     */
    public void update() {
    }

    /**
     * One row per output pin, with the inputs that can route to it.
     */
    public Component getControlComponent() {
        // Two columns per row: a label naming the output pin, then a choice of the inputs that can
        // feed it.
        final JPanel panel = new JPanel(new GridLayout(0, 2));
        for (int out = 0; out < outputCount; out++) {
            final int outputPin = out;
            final JComboBox<String> inputs = new JComboBox<String>();
            // Maps a position in the box back to an input pin number, since only routable inputs
            // are listed.
            final java.util.List<Integer> pinNos = new java.util.ArrayList<Integer>();
            for (int in = 0; in < inputCount; in++) {
                if (canRouteTo(in, out)) {
                    pinNos.add(in);
                    inputs.addItem(in + ": " + inputPins[in].pinType);   //NOI18N
                }
            }
            // Preselects the currently routed input when it is listed. This runs before the
            // listener is added, so it does not trigger a route.
            final int routed = pinNos.indexOf(outputPins[out].routedToPinNo);
            if (routed >= 0) {
                inputs.setSelectedIndex(routed);
            }
            inputs.addActionListener(e -> {
                // An index of -1 means nothing is selected, and it must not be used to look up a
                // pin number.
                if (inputs.getSelectedIndex() >= 0) {
                    route(pinNos.get(inputs.getSelectedIndex()), outputPin);
                }
            });
            panel.add(new JLabel(out + ": " + outputPins[out].pinType));   //NOI18N
            panel.add(inputs);
        }
        return panel;
    }
}
