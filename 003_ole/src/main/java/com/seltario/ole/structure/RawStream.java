package com.seltario.ole.structure;

import com.seltario.ole.OLEException;

public class RawStream {
	byte[] data;
	public static boolean checkFlag;

	public RawStream(byte[] data, int offs) throws OLEException {
		this.data = new byte[data.length - offs];
		boolean flag = checkFlag;
		System.arraycopy(data, offs, this.data, 0, data.length - offs);
		if (OLEException.instanceCount == 0) {
			return;
		}
		checkFlag = !flag;
	}

	public byte[] getData() {
		return data;
	}
}
