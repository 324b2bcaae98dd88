package tbn.api;

/**
 * Represents a factory of components.
 */
public interface Factory {

	/**
	 * Creates an instance of the component class related to the factory. The
	 * component name is automatically generated.
	 */
	public Component create() throws ComponentCannotBeCreatedException;

	/**
	 * Creates an instance of the component class related to the factory by
	 * passing the name to the new instance.
	 * 
	 * @throws MalformedComponentNameException
	 */
	public Component create(String componentName)
			throws ComponentAlreadyExistsException,
			ComponentCannotBeCreatedException, MalformedComponentNameException;

	/**
	 * Removes a component from the system but only if it has been stopped.
	 * 
	 * @param componentName
	 * @throws MalformedComponentNameException
	 */
	public void remove(String componentName) throws NoSuchComponentException,
			ComponentNotStoppedException, MalformedComponentNameException;

	/**
	 * Finds a component knowing its name.
	 * 
	 * @throws MalformedComponentNameException
	 */
	public Component findByName(String componentName)
			throws NoSuchComponentException, MalformedComponentNameException;

	/**
	 * Returns the factory name
	 */
	public String getName();
}
