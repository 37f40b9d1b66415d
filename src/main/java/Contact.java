// A touch between two bodies, at index indexA of bodyA and index indexB of bodyB
public final class Contact
{
	public PhysicsBody bodyA;
	public PhysicsBody bodyB;
	public int indexA;
	public int indexB;
	// True while it waits in PhysicsWorld's pool
	public boolean inPool;
	
	public Contact(final PhysicsBody bodyA, final PhysicsBody bodyB, final int indexA, final int indexB)
	{
		this.bodyA = bodyA;
		this.bodyB = bodyB;
		this.indexA = indexA;
		this.indexB = indexB;
		// A new contact is never pooled; releaseEffects() sets inPool when it pools one.
		this.inPool = false;
	}
}
