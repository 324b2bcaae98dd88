/*
 * Registry contract for named internal channels: create rejects duplicate names, lookup and
 * destroy reject unknown names, and destroy also refuses a channel that is in use.
 */
package tbn.core;

import java.util.Collection;

import tbn.api.ChannelAlreadyExistsException;
import tbn.api.ChannelDoesNotExistException;

public interface ChannelRegistry {
	
	public InternalChannel createChannel(String name) throws ChannelAlreadyExistsException;
	
	public InternalChannel getByName(String name) throws ChannelDoesNotExistException;
	
	public void destroyChannel(String name) throws ChannelDoesNotExistException, ChannelInUseException;
	
	public Collection<InternalChannel> getAllChannels();
}
