package com.qualenor.struct;

import java.io.Serializable;

public class struct_pi implements Serializable {
	private static final long serialVersionUID = 866641323183724568L;
	public String piCode;
	public String piName;

	public struct_pi() {
	}

	/**
	 * Returns piName, which is null until assigned.
	 */
	@Override
	public String toString() {
		return piName;
	}
}
