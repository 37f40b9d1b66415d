// State shared by the bodies of the physics world
public final class PhysicsWorld
{
	// Length of one step (fixed-point seconds, 12 fractional bits)
	public static int timeStep;
	// Contacts free for reuse, filled by PhysicsBody.releaseEffects()
	public static Contact[] contactPool;
	public static int contactPoolSize;
	
	static
	{
		// 4096 / 30 = 136, one thirtieth of a second rounded down.
		PhysicsWorld.timeStep = 4096 / 30;
		PhysicsWorld.contactPool = new Contact[64];
		PhysicsWorld.contactPoolSize = 0;
	}
}
