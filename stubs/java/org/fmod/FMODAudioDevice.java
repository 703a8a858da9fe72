// Stand-in for FMOD Ex's Java sound device. The stand-in engine (stubs/fmodex) has no sound device:
// it mixes on each System update, so there is nothing here to start or stop.
package org.fmod;

public class FMODAudioDevice {
	public void start() {
	}

	public void stop() {
	}
}
