/*
 * Declares a single method that takes no arguments and returns no result.
 */
package rmi.interfaces;

public interface ISkeleton {
	public void method();
}
