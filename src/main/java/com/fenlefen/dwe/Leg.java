/*
 * The constructor is private, so other Java code cannot build a Leg; CorrelationID.newLeg returns
 * one from native code.
 */
package com.fenlefen.dwe;

import com.fenlefen.vary.VariantObject;

public class Leg {
	private long cookie;
	
    public int         legNo;
    public VariantObject vo;
    public boolean     isServer;
    public CorrelationID id;
    
	private Leg(long cookie) {
		this.cookie = cookie;
	}
}
