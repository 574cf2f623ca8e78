package com.qualenor.struct;

import java.io.Serializable;

public class struct_pi implements Serializable {
	private static final long serialVersionUID = 866641323183724568L;
	public String seqNum;
	public String piDesc;

	public struct_pi() {
	}

	/**
	 * Returns piDesc, which is null until assigned.
	 */
	@Override
	public String toString() {
		return piDesc;
	}
}
