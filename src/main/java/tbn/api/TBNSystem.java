/*
 * Top-level contract that builds a system from a configuration path and loads component factories
 * from jar files, with or without a given name. It also unloads factories, creates and finds
 * channels and components, and renders the setup as DOT text.
 */
package tbn.api;

public interface TBNSystem {

	public void buildSystem(String configurationPath)
			throws ParsingFailedException, SystemBuildFailedException;


	public void startReconfigurationServer();
	

	
 	
	public Factory createComponentFactory(String factoryName, String jarFilePath)
	throws ClassNotFoundException, FactoryCannotBeInstantiatedException, IllegalArgumentsForHandlerException;	
 	
	public Factory createComponentFactory(String jarFilePath)
	throws ClassNotFoundException, FactoryCannotBeInstantiatedException, IllegalArgumentsForHandlerException;
 	
	/**
	 * Unloading declares FactoryHasChildrenException for a factory whose child components are
	 * still alive.
	 */
	public void unloadComponentFactory(String factoryName)
	throws FactoryDoesNotExistException, FactoryHasChildrenException;
 	
	public Factory findFactory(String factoryName)
	throws FactoryDoesNotExistException;
 
	public Channel findChannel(String channelName) throws ChannelDoesNotExistException;
 	
	public Channel createChannel(String channelName) throws ChannelAlreadyExistsException;
 	
	public Component findComponent(String componentName)
	throws NoSuchComponentException, MalformedComponentNameException;
	
	public String generateDOT();

}
