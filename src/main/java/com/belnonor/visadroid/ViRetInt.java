package com.belnonor.visadroid;

/**
 * An int that a VISA call returns to its caller, e.g. the match count of viFindRsrc.
 */
public class ViRetInt
{
	private int myValue;

	public ViRetInt(int value)
	{
		myValue = value;
	}

	public int getMyValue()
	{
		return myValue;
	}

	public void setMyValue(int value)
	{
		myValue = value;
	}
}
