package com.valvotia.iot.client.internal;

public class Limits {
	/**
	 * The largest valid packet size.
	 */
	public static final int MAX_PACKET_SIZE = 0x1000000; // 16MiB
	
	/**
	 * The largest valid flooded command size.
	 */
	public static final int MAX_FLOODED_COMMAND_SIZE = 0x040000; // 256KiB
}
