// Sine and cosine of fixed-point radians (12 fractional bits), from a precomputed table
public final class SineTable
{
	// A full turn, 2 pi, in fixed point
	public static final int FULL_TURN = 25736;
	private static final int HALF_TURN = FULL_TURN / 2;
	private static final int QUARTER_TURN = FULL_TURN / 4;
	
	// Sine of every angle of the first quarter turn
	private static final int[] TABLE;
	
	// The same angle in [0, FULL_TURN)
	public static int wrapPhase(final int angle)
	{
		final int phase = angle % FULL_TURN;
		return phase < 0 ? phase + FULL_TURN : phase;
	}
	
	public static int sin(final int angle)
	{
		final int phase = wrapPhase(angle);
		if (phase >= HALF_TURN)
		{
			return -SineTable.sin(phase - HALF_TURN);
		}
		return SineTable.TABLE[phase > QUARTER_TURN ? HALF_TURN - phase : phase];
	}
	
	public static int cos(final int angle)
	{
		return SineTable.sin(angle + QUARTER_TURN);
	}
	
	static
	{
		// Taylor series in 30 fractional bits, rounded to 12
		TABLE = new int[QUARTER_TURN + 1];
		for (int i = 0; i <= QUARTER_TURN; ++i)
		{
			final long x = (long)i << 18;
			long term = x;
			long sum = x;
			for (int k = 2; k < 20; k += 2)
			{
				term = -((term * x >> 30) * x >> 30) / (k * (k + 1));
				sum += term;
			}
			TABLE[i] = (int)(sum + (1 << 17) >> 18);
		}
	}
}
