// Stand-in for the doubango NGN audio call session: calls of this device, whose remote party runs and tests play through the static members below.
package org.fenvavia.ngn.sip;

import java.util.HashMap;
import java.util.Map;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.ngn.events.NgnEventArgs;
import org.fenvavia.ngn.events.NgnInviteEventArgs;
import org.fenvavia.ngn.media.NgnMediaType;
import org.fenvavia.ngn.services.impl.NgnSipService;
import org.fenvavia.ngn.utils.NgnUriUtils;

/**
 * The remote party (for runs and tests):
 * - NgnAVSession.remoteAnswer(long id): answers a dialled call (INPROGRESS, REMOTE_RINGING or
 *   EARLY_MEDIA) -> INCALL. False if that session is not waiting for an answer.
 * - NgnAVSession.remoteHangUp(long id): ends an active call -> TERMINATING, then TERMINATED. False
 *   if that session is not active.
 * - NgnAVSession.remoteCallIn(Context, String displayName): calls this device -> a new INCOMING
 *   session from displayName (the caller's SIP account). Null when the device is not registered.
 *
 * Every state change is broadcast (Context.sendBroadcast) as NgnInviteEventArgs.ACTION_INVITE_EVENT
 * with NgnInviteEventArgs(session id) in NgnEventArgs.EXTRA_EMBEDDED. The two-step changes
 * (INPROGRESS -> REMOTE_RINGING, TERMINATING -> TERMINATED) post their second step to the main
 * looper, so receivers see the first state before the second. Broadcasts go through the context
 * given to setContext or remoteCallIn, else the SIP service's (the running NgnApplication or the
 * context given to register()). Sessions stay findable by id (getSession) until decRef.
 */
public class NgnAVSession extends NgnInviteSession {

	private static final Map<Long, NgnAVSession> sSessions = new HashMap<Long, NgnAVSession>();
	private static long sLastId = 0;

	private final long mId;
	private String mRemotePartyDisplayName;
	private Context mContext;
	private int mRefCount = 1;

	private NgnAVSession(Context context) {
		synchronized (sSessions) {
			mId = ++sLastId;
			sSessions.put(mId, this);
		}
		mContext = context;
	}

	public static NgnAVSession getSession(long id) {
		synchronized (sSessions) {
			return sSessions.get(id);
		}
	}

	public static NgnAVSession createOutgoingSession(NgnSipStack sipStack, NgnMediaType mediaType) {
		return new NgnAVSession(null);
	}

	public long getId() {
		return mId;
	}

	public String getRemotePartyDisplayName() {
		return mRemotePartyDisplayName;
	}

	public void setContext(Context context) {
		mContext = context;
	}

	/**
	 * Active from the first state until hang-up starts.
	 */
	public synchronized boolean isActive() {
		return mState != InviteState.NONE && mState != InviteState.TERMINATING && mState != InviteState.TERMINATED;
	}

	/**
	 * Dials sipUri ("sip:user@host"); the remote party's display name is its user part. False for
	 * an invalid uri or a session that has already been used.
	 */
	public synchronized boolean makeCall(String sipUri) {
		String uri = NgnUriUtils.makeValidSipUri(sipUri);
		if (uri == null || mState != InviteState.NONE) {
			return false;
		}
		mRemotePartyDisplayName = uri.substring("sip:".length(), uri.indexOf('@'));
		changeState(InviteState.INPROGRESS);
		postState(InviteState.INPROGRESS, InviteState.REMOTE_RINGING);
		return true;
	}

	/**
	 * Answers an INCOMING call -> INCALL.
	 */
	public synchronized boolean acceptCall() {
		if (mState != InviteState.INCOMING) {
			return false;
		}
		changeState(InviteState.INCALL);
		return true;
	}

	/**
	 * Ends (or rejects) an active call -> TERMINATING, then TERMINATED. False when not active.
	 */
	public synchronized boolean hangUpCall() {
		if (!isActive()) {
			return false;
		}
		changeState(InviteState.TERMINATING);
		postState(InviteState.TERMINATING, InviteState.TERMINATED);
		return true;
	}

	public void setMicrophoneMute(boolean mute) {
		AudioManager audio = audioManager();
		if (audio != null) {
			audio.setMicrophoneMute(mute);
		}
	}

	public void setSpeakerphoneOn(boolean speakerOn) {
		AudioManager audio = audioManager();
		if (audio != null) {
			audio.setSpeakerphoneOn(speakerOn);
		}
	}

	/**
	 * Releases the caller's hold; the last release forgets the session (getSession gives null).
	 * Releasing it once more is an error, as the stack has already freed it.
	 */
	public synchronized void decRef() {
		if (mRefCount <= 0) {
			throw new IllegalStateException("session " + mId + " already released");
		}
		if (--mRefCount <= 0) {
			synchronized (sSessions) {
				sSessions.remove(mId);
			}
		}
	}

	// ---- the remote party ----

	public static boolean remoteAnswer(long id) {
		NgnAVSession session = getSession(id);
		if (session == null) {
			return false;
		}
		synchronized (session) {
			InviteState state = session.mState;
			if (state != InviteState.INPROGRESS && state != InviteState.REMOTE_RINGING && state != InviteState.EARLY_MEDIA) {
				return false;
			}
			session.changeState(InviteState.INCALL);
			return true;
		}
	}

	public static boolean remoteHangUp(long id) {
		NgnAVSession session = getSession(id);
		return session != null && session.hangUpCall();
	}

	public static NgnAVSession remoteCallIn(Context context, String displayName) {
		if (!NgnEngine.getInstance().getSipService().isRegistered()) {
			return null;
		}
		NgnAVSession session = new NgnAVSession(context);
		synchronized (session) {
			session.mRemotePartyDisplayName = displayName;
			session.changeState(InviteState.INCOMING);
		}
		return session;
	}

	// ---- internals ----

	private Context context() {
		Context context = mContext;
		if (context == null) {
			context = ((NgnSipService) NgnEngine.getInstance().getSipService()).getContext();
		}
		return context;
	}

	private AudioManager audioManager() {
		Context context = context();
		return context == null ? null : (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	private void changeState(InviteState state) {
		mState = state;
		Context context = context();
		if (context != null) {
			Intent intent = new Intent(NgnInviteEventArgs.ACTION_INVITE_EVENT);
			intent.putExtra(NgnEventArgs.EXTRA_EMBEDDED, new NgnInviteEventArgs(mId));
			context.sendBroadcast(intent);
		}
	}

	/**
	 * Moves from -> to on the main looper, unless the session has left "from" by then.
	 */
	private void postState(final InviteState from, final InviteState to) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				synchronized (NgnAVSession.this) {
					if (mState == from) {
						changeState(to);
					}
				}
			}
		});
	}
}
