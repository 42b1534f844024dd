/*
 * Builds the MIDlet around a new GameEngine and enables demo mode only when the UNITYDEMOMODE
 * application property equals "Y".
 */
package com.ixtatec.bowling;

import javax.microedition.midlet.MIDlet;

import unnamed.GameEngine;
import unnamed.GameMidlet;

public class Bowling extends GameMidlet
{
	public Bowling()
	{
		super(new GameEngine());
		
		String appProperty = ((MIDlet) GameMidlet.instance).getAppProperty("UNITYDEMOMODE");
		
		if ((appProperty != null) && appProperty.equals("Y"))
			 GameEngine.instance.enableDemoMode();
	}
}
