package com.welledor.avertinoo.classes;

import java.util.Arrays;

/**
 * Dotted version number; missing parts count as 0.
 */
public class Version implements Comparable<Version>
{
	private int[] parts;	// Numbers, without trailing zeros
	
	/**
	 * Constructor class.
	 * @param version dotted numbers, empty for "0"
	 */
	public Version(String version)
	{
		String[] texts = version.isEmpty() ? new String[0] : version.split("\\.");
		int length = texts.length;
		this.parts = new int[length];
		for (int i = 0; i < length; i++)
			this.parts[i] = Integer.parseInt(texts[i]);
		// Trailing zeros are dropped so "2.1" and "2.1.0" are the same version.
		while (length > 0 && this.parts[length - 1] == 0)
			length--;
		this.parts = Arrays.copyOf(this.parts, length);
	}
	
	/**
	 * Compares with another version.
	 * @param other
	 * @return -1, 0 or 1
	 */
	@Override
	public int compareTo(Version other)
	{
		for (int i = 0; i < Math.max(this.parts.length, other.parts.length); i++)
		{
			int a = (i < this.parts.length) ? this.parts[i] : 0;
			int b = (i < other.parts.length) ? other.parts[i] : 0;
			if (a != b)
				return (a < b) ? -1 : 1;
		}
		return 0;
	}
	
	/**
	 * Two versions are equal when their numbers are.
	 * @param object
	 * @return true when equal
	 */
	@Override
	public boolean equals(Object object)
	{
		return (object instanceof Version) && Arrays.equals(this.parts, ((Version) object).parts);
	}
	
	/**
	 * Hash code matching equals.
	 * @return hash code
	 */
	@Override
	public int hashCode()
	{
		return Arrays.hashCode(this.parts);
	}
}
