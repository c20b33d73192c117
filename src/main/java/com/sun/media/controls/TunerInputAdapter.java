/*
 * Control of the input of a TV tuner: the current input and the type of each input. The base keeps
 * the values; subclasses hand them to the device by overriding the setters and update().
 */
package com.sun.media.controls;

import java.awt.Component;

import javax.media.Control;
import javax.swing.JComboBox;
import javax.swing.JPanel;

public class TunerInputAdapter implements Control {

    /** Input types, by their number */
    private static final String[] INPUT_TYPES = {"Cable", "Antenna"};   //NOI18N

    protected int inputNo = 0;
    protected boolean settable;
    protected int[] inputTypes;

    public TunerInputAdapter(int inputCount) {
        inputTypes = new int[Math.max(inputCount, 0)];
        settable = inputCount > 0;
    }

    public int setInputNo(int inputNo) {
        if (inputNo >= 0 && inputNo < inputTypes.length) {
            this.inputNo = inputNo;
        }
        return this.inputNo;
    }

    public int setInputType(int inputNo, int inputType) {
        if (inputNo < 0 || inputNo >= inputTypes.length) {
            return -1;
        }
        inputTypes[inputNo] = inputType;
        return inputTypes[inputNo];
    }

    public void update() {
    }

    public Component getControlComponent() {
        final JPanel panel = new JPanel();
        final JComboBox<Integer> inputs = new JComboBox<Integer>();
        for (int i = 0; i < inputTypes.length; i++) {
            inputs.addItem(i);
        }
        final JComboBox<String> types = new JComboBox<String>(INPUT_TYPES);
        if (settable) {
            inputs.setSelectedItem(inputNo);
            types.setSelectedIndex(inputTypes[inputNo]);
        }
        inputs.addActionListener(e -> {
            setInputNo((Integer) inputs.getSelectedItem());
            types.setSelectedIndex(inputTypes[inputNo]);
        });
        types.addActionListener(e -> setInputType(inputNo, types.getSelectedIndex()));
        inputs.setEnabled(settable);
        types.setEnabled(settable);
        panel.add(inputs);
        panel.add(types);
        return panel;
    }
}
