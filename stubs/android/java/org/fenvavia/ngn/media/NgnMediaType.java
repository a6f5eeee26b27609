// Stand-in for the doubango NGN media types (this device makes audio calls only).
package org.fenvavia.ngn.media;

public enum NgnMediaType {
	Audio
}
