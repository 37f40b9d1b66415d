// Sine and cosine of fixed-point radians (12 fractional bits), from a precomputed table
public final class SineTable
{
	// A full turn, 2 pi, in fixed point
	public static final int FULL_TURN = 25736;
	private static final int HALF_TURN = FULL_TURN / 2;
	private static final int QUARTER_TURN = FULL_TURN / 4;
	
	// Sine of every angle of the first quarter turn
	private static int[] sines;
	
	// The same angle in [0, FULL_TURN)
	public static int wrapPhase(final int angle)
	{
		// % keeps the dividend's sign, so a negative result needs FULL_TURN added: -1 gives 25735.
		final int phase = angle % SineTable.FULL_TURN;
		return phase < 0 ? phase + SineTable.FULL_TURN : phase;
	}
	
	public static int sin(final int angle)
	{
		final int phase = SineTable.wrapPhase(angle);
		if (phase >= SineTable.HALF_TURN)
		{
			return -SineTable.sin(phase - SineTable.HALF_TURN);
		}
		// The second quarter mirrors the first. The table's extra last entry covers phase
		// QUARTER_TURN itself.
		return SineTable.sines[phase > SineTable.QUARTER_TURN ? SineTable.HALF_TURN - phase : phase];
	}
	
	public static int cos(final int angle)
	{
		return SineTable.sin(angle + SineTable.QUARTER_TURN);
	}
	
	static
	{
		// Taylor series in 30 fractional bits, rounded to 12
		SineTable.sines = new int[SineTable.QUARTER_TURN + 1];
		for (int i = 0; i <= SineTable.QUARTER_TURN; ++i)
		{
			final long x = (long)i << 18;
			long term = x;
			long sum = x;
			for (int k = 2; k < 20; k += 2)
			{
				term = -((term * x >> 30) * x >> 30) / (k * (k + 1));
				sum += term;
			}
			// Adding 2^17, half of the 18 dropped bits, rounds to nearest.
			SineTable.sines[i] = (int)(sum + (1 << 17) >> 18);
		}
	}
}
