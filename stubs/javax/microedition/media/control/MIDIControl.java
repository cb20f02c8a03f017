package javax.microedition.media.control;

import javax.microedition.media.Control;

/**
 * Stand-in for the MMAPI MIDIControl, which MicroEmulator 2.0.4 does not ship.
 * Only the member GameScreen calls; MicroEmulator's players hand out no such control.
 */
public interface MIDIControl extends Control {
    /**
     * MMAPI's getChannelVolume is absent here.
     */
    void setChannelVolume(int channel, int volume);
}
