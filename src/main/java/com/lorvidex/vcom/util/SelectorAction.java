/*
 * A Swing action that toggles the listen and talk states of one or more selector panels at once,
 * then asks the control panel frame to refresh each panel. Panels join through the constructor and
 * addSelectorPanel, and every actionPerformed call walks them in that order.
 */
package com.lorvidex.vcom.util;

import com.lorvidex.vcom.gui.controlPanel.ControlPanelFrame;
import com.lorvidex.vcom.gui.graphics.SelectorPanel;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.ClientSelectorDescriptor;

import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.AbstractAction;

public class SelectorAction extends AbstractAction {

    /**
     * Starts with the constructor's panel. Duplicates are not filtered, so a panel added twice is
     * toggled twice per action and ends where it began.
     */
    private ArrayList<SelectorPanel> selectorPanelList = null;
    private ControlPanelFrame frame;

    public SelectorAction(SelectorPanel selectorPanel, ControlPanelFrame frame) {
        this.frame = frame;
        selectorPanelList = new ArrayList<>();
        selectorPanelList.add(selectorPanel);
    }

    public void addSelectorPanel(SelectorPanel panel) {
        selectorPanelList.add(panel);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        for (SelectorPanel panel : selectorPanelList) {
            ClientSelectorDescriptor descriptor = panel.getSelectorDescriptor();
            switch (descriptor.selectorType) {
                case LISTEN:
                    descriptor.setRxOn(!descriptor.isRxOn());
                    break;
                case TALK:
                    descriptor.setTxOn(!descriptor.isTxOn());
                    // check client specific setting to verify client should behave as latched (not press and hold)
                    if (descriptor.isTxOn() && panel.isLatchDisabled()) {
                        descriptor.setTxOn(!descriptor.isTxOn());
                    }
                    break;
                case TALK_LISTEN:
                    // Listen and talk are toggled independently, so if they differ before the
                    // press they still differ after it.
                    descriptor.setRxOn(!descriptor.isRxOn());
                    descriptor.setTxOn(!descriptor.isTxOn());
                    // check client specific setting to verify client should behave as latched (not press and hold)
                    if (descriptor.isTxOn() && panel.isLatchDisabled()) {
                        descriptor.setTxOn(!descriptor.isTxOn());
                    }
                    break;
            }
            // Called for every panel, including those whose selector type matched no case and so
            // were left unchanged.
            frame.updateTalkListen(panel);
        }
    }
}
