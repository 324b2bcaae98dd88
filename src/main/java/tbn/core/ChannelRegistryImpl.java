/*
 * Stores channels in a HashMap keyed by name and creates each one as a ChannelImpl; destroyChannel
 * removes a channel only when it has no subscriptions.
 */
package tbn.core;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import tbn.api.ChannelAlreadyExistsException;
import tbn.api.ChannelDoesNotExistException;

public class ChannelRegistryImpl implements ChannelRegistry{

	Map<String, InternalChannel> channelrepository = new HashMap<String, InternalChannel>();
	
	public InternalChannel createChannel(String name) throws ChannelAlreadyExistsException {
		// A repeated name fails before any ChannelImpl is built, so an existing registered channel
		// is never replaced.
		if (channelrepository.get(name) != null) {
			throw new ChannelAlreadyExistsException(name);
		}
		ChannelImpl channel = new ChannelImpl(name);
		channelrepository.put(name, channel);
		return channel;
	}

	public InternalChannel getByName(String name) throws ChannelDoesNotExistException {
		InternalChannel channel = null;
		if ((channel = channelrepository.get(name)) == null) {
			throw new ChannelDoesNotExistException(name);
		}
		return channel;
	}


	public void destroyChannel(String name) throws ChannelDoesNotExistException, ChannelInUseException {
		InternalChannel channel = null;
		if ((channel = channelrepository.get(name)) == null) {
			throw new ChannelDoesNotExistException(name);
		}
		// Only subscriptions are checked; bindings recorded on the channel do not block removal.
		if (!channel.getSubscriptions().isEmpty())
			throw new ChannelInUseException(name);
		channelrepository.remove(name);
	}

	public void clear() {
		channelrepository.clear();
	}

	public Collection<InternalChannel> getAllChannels() {
		// Returns the map's live values view, so later creates, destroys and clear calls show
		// through it.
		return channelrepository.values();
	}

}
