// Stand-in for the doubango tinyWRAP codec ids (GSM only, with the library's bit value).
package org.fenvavia.tinyWRAP;

public enum tdav_codec_id_t {
	tdav_codec_id_gsm(1 << 4);

	private final int swigValue;

	tdav_codec_id_t(int swigValue) {
		this.swigValue = swigValue;
	}

	public final int swigValue() {
		return swigValue;
	}
}
