/*
 * Packet sizes in bytes, 1 MiB and 8 MiB; POST reads use MINIMUM_PACKET_SIZE / 1024.
 */
package com.norvivel.android.mdm.safeclient.base.web;

class HTTP {
	public static final int MINIMUM_PACKET_SIZE = 1048576;
	public static final int MAXIMUM_PACKET_SIZE = 8388608;
}
