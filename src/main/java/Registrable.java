// Base of the objects that an ObjectRegistry indexes
public abstract class Registrable
{
	// Index in the registry, -1 until registered
	int registryIndex;
	
	protected Registrable()
	{
		// Any other value means indexed; the registry test shows that registering again keeps it.
		this.registryIndex = -1;
	}
}
