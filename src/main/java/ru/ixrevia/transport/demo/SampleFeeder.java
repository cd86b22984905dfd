/*
 * A source of demo sample blocks: fill prepares the data once, and each read returns the next
 * block.
 */
package ru.ixrevia.transport.demo;

import dongle.api.Receiver;

public interface SampleFeeder {
	void fill();
	Receiver read();
}
