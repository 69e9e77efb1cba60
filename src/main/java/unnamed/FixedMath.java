/*
 * Fixed-point arithmetic in which 1.0 is 4096. It covers conversion and rounding, and a multiply
 * and divide that shift large operands down to avoid overflow. It also provides a Newton square
 * root and polynomial sine, cosine, arcsine and atan2. The angles are scaled so that piFixed is a
 * half turn.
 */
package unnamed;

public final class FixedMath
{
	// fixed-point values use 12 fractional bits
	private static int fracBits = 12;
	private static int one = ( 1 << fracBits );
	private static int fracMask = ( one - 1 );
	private static int zero = ( 0 << fracBits );
	private static int pi = ( 12868 );
	private static int[] coefficients = { one, 11134, 30266, 82270, 223636 };
	public static int piFixed;

	/**
	 * Adds one half away from zero, computed as fDiv(5, 10) = 2048, then shifts arithmetically.
	 * Example: 1.5 (6144) gives 8192 >> 12 = 2, and -1.5 gives -8192 >> 12 = -2.
	 */
	public static int roundToInt( int _val )
	{
		int n = 5;
		int min = ( 5 << fracBits );
		int n2 = 10;
		int n3 = fDiv( min, ( 10 << fracBits ) );
		if( _val < zero )
		{
			n3 = -n3;
		}
		return _val + n3 >> fracBits;
	}

	public static int fromInt( int _val )
	{
		return _val << fracBits;
	}

	public static int max( int _val1, int _val2 )
	{
		return ( _val1 >= _val2 ) ? _val1 : _val2;
	}

	public static int min( int _val1, int _val2 )
	{

		return ( _val2 >= _val1 ) ? _val1 : _val2;
	}

	/**
	 * If either operand has no fraction, it multiplies the other by that operand's integer part
	 * directly. Otherwise it works on magnitudes and shifts both right while either reaches
	 * 2^(31-f2), so the partial products fit. It then sums the integer product, the fraction
	 * product and the two cross terms, shifts back and restores the sign. A negative sum is
	 * reported as overflow.
	 */
	private static int mulFixed( int _val1, int _val2 )
	{
		final int n = 0;
		int f2 = fracBits;
		int fracMask2 = FixedMath.fracMask;
		if( ( _val1 & fracMask2 ) == zero )
		{
			return ( _val1 >> f2 ) * _val2;
		}
		if( ( _val2 & fracMask2 ) == zero )
		{
			return _val1 * ( _val2 >> f2 );
		}
		boolean b = ( _val1 < zero && _val2 > zero ) || ( _val1 > zero && _val2 < zero );
		if( _val1 < zero )
		{
			_val1 = -_val1;
		}
		if( _val2 < zero )
		{
			_val2 = -_val2;
		}
		while( max( _val1, _val2 ) >= 1 << 31 - f2 )
		{
			_val1 >>= 1;
			_val2 >>= 1;
			fracMask2 >>= 1;
			--f2;
		}
		int n2 = 0;
		final int n3 = n2 + ( ( _val1 >> f2 ) * ( _val2 >> f2 ) << f2 );
		n2 += ( ( _val1 & fracMask2 ) * ( _val2 & fracMask2 ) >> f2 );
		n2 += ( ( _val1 & ~fracMask2 ) * ( _val2 & fracMask2 ) >> f2 );
		n2 += ( ( _val1 & fracMask2 ) * ( _val2 & ~fracMask2 ) >> f2 );
		if( ( n2 = n3 + n2 << fracBits - f2 ) < 0 )
		{
			throw new ArithmeticException( "Overflow" );
		}
		if( b )
		{
			n2 = -n2;
		}
		return n2;
	}

	/**
	 * A divisor of exactly 1.0 returns the dividend, and a whole-number divisor uses plain integer
	 * division, so a zero divisor throws ArithmeticException there. Otherwise the magnitudes are
	 * shifted down until they are below 2^(31-f2). The dividend is scaled up by f2 bits, divided,
	 * and the quotient shifted back, so precision falls as the operands grow.
	 */
	private static int fDiv( int _val1, int _val2 )
	{
		final int n = 0;
		int f2 = fracBits;
		if( _val2 == one )
		{
			return _val1;
		}
		if( ( _val2 & fracMask ) == zero )
		{
			return _val1 / ( _val2 >> f2 );
		}
		boolean b = ( _val1 < zero && _val2 > zero ) || ( _val1 > zero && _val2 < zero );
		if( _val1 < zero )
		{
			_val1 = -_val1;
		}
		if( _val2 < zero )
		{
			_val2 = -_val2;
		}
		while( max( _val1, _val2 ) >= 1 << 31 - f2 )
		{
			_val1 >>= 1;
			_val2 >>= 1;
			--f2;
		}
		final int n2 = _val1 << f2;
		final int n3 = n2 / _val2 << fracBits - f2;
		if( b )
		{
			int n4 = -n3;
			return n4;
		}
		return n3;
	}

	public static int abs( int _val )
	{
		return ( _val < zero ) ? ( -_val ) : _val;
	}

	/**
	 * Newton iteration from (x + 1.0) / 2, run for exactly 16 rounds. A negative input throws;
	 * zero returns 0.
	 */
	private static int sqrt( final int _val )
	{
		int n = 16;
		if( _val < zero )
		{
			throw new ArithmeticException( "Bad Input" );
		}
		if( _val == zero )
		{
			return 0;
		}
		int n2 = _val + one >> 1;
		for( int i = 0 ; i < 16 ; ++i )
		{
			n2 = ( n2 + fDiv( _val, n2 ) >> 1 );
		}
		if( n2 < 0 )
		{
			throw new ArithmeticException( "Overflow" );
		}
		return n2;
	}

	/**
	 * Converts the angle to fixed degrees and wraps it into 0 to 360. It folds 90 to 270 by
	 * reflecting about 180 and folds 270 to 360 by subtracting 360, then evaluates a polynomial in
	 * the folded value.
	 */
	public static int sin( final int _val )
	{
		int n = 180;
		int mulFixed = mulFixed( _val, fDiv( 180 << fracBits, FixedMath.piFixed ) );
		final int n2 = 360;
		if( ( mulFixed %= ( 360 << fracBits ) ) < zero )
		{
			mulFixed += ( 360 << fracBits );
		}
		int n3 = 90;
		if( mulFixed >= n3 << fracBits && mulFixed < 270 << fracBits )
		{
			int num = n = 180;
			mulFixed = ( num << fracBits ) - mulFixed;
			num = mulFixed / 90;
			final int aN = num;
			final int weight = mulFixed( n = num, num );
			n3 = mulFixed( mulFixed( mulFixed( mulFixed( -18, weight ) + 326, weight ) - 2646, weight ) + 6434, aN );
		}
		else
		{
			n = 270;
			if( mulFixed >= n << fracBits && mulFixed < ( 360 << fracBits ) )
			{
				n = 360;
				mulFixed -= ( n << fracBits );
			}
			int num = n3 = mulFixed / 90;
			final int aN = num;
			final int weight = mulFixed( n3, n3 );
			n3 = mulFixed( mulFixed( mulFixed( mulFixed( -18, weight ) + 326, weight ) - 2646, weight ) + 6434, aN );
		}
		return n3;
	}

	/**
	 * Evaluated as sin(piFixed / 2 - x).
	 */
	public static int cos( final int _val )
	{
		return sin( FixedMath.piFixed / 2 - _val );
	}

	/**
	 * Maps its argument t to t / sqrt(1 + t*t), which has a magnitude of at most 1. It then
	 * applies a polynomial with a square-root factor to that magnitude and restores the sign.
	 */
	private static int asin( final int _val )
	{
		int fDiv = fDiv( _val, sqrt( one + mulFixed( _val, _val ) ) );
		if( abs( fDiv ) > one )
		{
			throw new ArithmeticException( "Bad Input" );
		}
		boolean b = fDiv < zero;
		if( b )
		{
			fDiv = -fDiv;
		}
		final int n = 35;
		final int mulFixed = mulFixed( mulFixed( mulFixed( mulFixed( n, fDiv ) - 146, fDiv ) + 347, fDiv ) - 877, fDiv ) + 6434;
		final int n2 = FixedMath.piFixed / 2 - mulFixed( sqrt( one - fDiv ), mulFixed );
		if( b )
		{
			return -n2;
		}
		return n2;
	}

	/**
	 * Takes y first, then x. A positive x uses asin of the ratio. A negative x reflects the result
	 * into the upper or lower half by the sign of y. Zero x gives plus or minus piFixed / 2, and
	 * both zero throws.
	 */
	public static int atan2( final int _val1, final int _val2 )
	{
		int n = 0;
		if( _val2 > zero )
		{
			n = asin( fDiv( _val1, _val2 ) );
		}
		else if( _val2 < zero )
		{
			n = ( ( _val1 >= zero ) ? ( FixedMath.piFixed - asin( abs( fDiv( _val1, _val2 ) ) ) ) : ( asin( abs( fDiv( _val1, _val2 ) ) ) - FixedMath.piFixed ) );
		}
		else
		{
			if( _val2 != zero || _val1 != zero )
			{
				n = ( ( ( _val1 >= zero ) ? FixedMath.piFixed : ( -FixedMath.piFixed ) ) / 2 );
				return n;
			}
			throw new ArithmeticException( "Bad Input" );
		}
		return n;
	}

	static
	{
		FixedMath.piFixed = FixedMath.pi;
	}
}
