/*
 * Stand-in for the EV3 brick's leJOS class of the same name (stubs/, default build only; the
 * build profile ev3 uses the real leJOS API). Only the members this project calls.
 */
package lejos.robotics;

public interface SampleProvider {
	int sampleSize();

	void fetchSample(float[] sample, int offset);
}
