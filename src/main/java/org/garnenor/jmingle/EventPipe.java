/*
 * Receiver for integer event codes sent to it by a sender.
 */
package org.garnenor.jmingle;

/**
 * Receives event codes.
 */
public interface EventPipe
{
	public void	eventReceived(int eventCode);
}
