// Stand-in for the doubango NGN SIP stack handle that outgoing sessions are created on.
package org.fenvavia.ngn.sip;

public class NgnSipStack {
}
