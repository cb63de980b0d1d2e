package com.lorvidex.vcom.library.messaging.structures.configurationdata;

import java.nio.ByteBuffer;

/**
 * Adds client-side runtime state (tx/rx, call notification, voice activity, enabled, visible,
 * locked) to the configuration fields inherited from SelectorDescriptor. Every runtime flag starts
 * false unless a constructor sets visible.
 */
public class ClientSelectorDescriptor extends SelectorDescriptor
{

    /**
     * @return the enabled state
     */
    public boolean isEnabled()
    {
        return enabled;
    }

    /**
     * @param enabled the enabled state to set
     */
    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    private boolean txOn;

    /**
     * @return the txOn
     */
    public boolean isTxOn()
    {
        return txOn;
    }

    /**
     * @param txOn the txOn to set
     */
    public void setTxOn(boolean txOn)
    {
        this.txOn = txOn;
    }

    private boolean rxOn;

    /**
     * @return the rxOn
     */
    public boolean isRxOn()
    {
        return rxOn;
    }

    /**
     * @param rxOn the rxOn to set
     */
    public void setRxOn(boolean rxOn)
    {
        this.rxOn = rxOn;
    }

    private boolean callNotificationActive;

    /**
     * @return the callNotificationActive
     */
    public boolean isCallNotificationActive()
    {
        return callNotificationActive;
    }

    /**
     * @param callNotificationActive the callNotificationActive to set
     */
    public void setCallNotificationActive(boolean callNotificationActive)
    {
        this.callNotificationActive = callNotificationActive;
    }

    private boolean callNotificationOn;

    /**
     * @return the callNotificationOn
     */
    public boolean isCallNotificationOn()
    {
        return callNotificationOn;
    }

    /**
     * @param callNotificationOn the callNotificationOn to set
     */
    public void setCallNotificationOn(boolean callNotificationOn)
    {
        this.callNotificationOn = callNotificationOn;
    }

    private boolean voiceActive;

    /**
     * @return the voiceActive
     */
    public boolean isVoiceActive()
    {
        return voiceActive;
    }

    /**
     * @param voiceActive the voiceActive to set
     */
    public void setVoiceActive(boolean voiceActive)
    {
        this.voiceActive = voiceActive;
    }

    private boolean enabled;

    private boolean visible;

    private boolean locked;

    /**
     * Only visible is set true here. The other runtime flags keep their default of false.
     */
    public ClientSelectorDescriptor(ByteBuffer inBuffer)
    {
        super(inBuffer);
        visible = true;
    }

    /**
     * Create a Client Selector from the configuration of the given descriptor.
     * The new selector is initially visible.
     * @param descriptor SelectorDescriptor to base this ClientSelectorDescriptor on.
     */
    public ClientSelectorDescriptor(SelectorDescriptor descriptor)
    {
        // update copies configuration only, so apart from visible every runtime flag stays false.
        this.update(descriptor);
        visible = true;
    }

    /**
     * Update the fields with that from the SelectorDescriptor
     * @param descriptor the descriptor to copy the fields from
     */
    public void update(SelectorDescriptor descriptor)
    {
        // Copies configuration fields only and leaves this object's runtime state as it is. These
        // are reference assignments, so hotKey is shared with descriptor rather than copied, and a
        // change made through one shows in the other.
        this.labelId = descriptor.labelId;
        this.selectorType = descriptor.selectorType;
        this.latchDisable = descriptor.latchDisable;
        this.ifbDestination = descriptor.ifbDestination;
        this.isoDestination = descriptor.isoDestination;
        this.noSpeakerDim = descriptor.noSpeakerDim;
        this.alwaysOnVisible = descriptor.alwaysOnVisible;
        this.hotKey = descriptor.hotKey;
        this.audioReceiveLevelGainStep = descriptor.audioReceiveLevelGainStep;
        this.alwaysOnVisible = descriptor.alwaysOnVisible;
        this.alwaysOnInvisible = descriptor.alwaysOnInvisible;
        this.ucReserved = descriptor.ucReserved;
    }

    /**
     * Unlike the other constructors, this one leaves visible false.
     */
    public ClientSelectorDescriptor()
    {
    }

    public ClientSelectorDescriptor(short labelId, SelectorType selectorType)
    {
        this.labelId = labelId;
        this.selectorType = selectorType;
        // hotKey gets a fresh non-null object. All other fields keep Java defaults, and visible
        // stays false.
        this.hotKey = new HotKey();
    }

    /**
     * The counterpart of update: this copies only the runtime state and none of the configuration
     * fields, so a full copy needs both calls.
     */
    public void copyFrom(ClientSelectorDescriptor sourceDescriptor)
    {
        this.txOn = sourceDescriptor.isTxOn();
        this.rxOn = sourceDescriptor.isRxOn();
        this.callNotificationActive = sourceDescriptor.isCallNotificationActive();
        this.callNotificationOn = sourceDescriptor.isCallNotificationOn();
        this.voiceActive = sourceDescriptor.isVoiceActive();
        this.enabled = sourceDescriptor.isEnabled();
        this.visible = sourceDescriptor.isVisible();
        this.locked = sourceDescriptor.locked;
    }

    public void setVisible(boolean visible)
    {
        this.visible = visible;
    }

    public boolean isVisible()
    {
        return visible;
    }

    public void setLocked(boolean locked)
    {
        this.locked = locked;
    }

    public boolean isLocked()
    {
        return locked;
    }

    public void flipRxState()
    {
        rxOn = !rxOn;
    }

    public void flipTxState()
    {
        txOn = !txOn;
    }
}
